/*
 * Walks every document slot of the Lucene index in the given directory, opened read-only, and
 * prints each slot not marked deleted with its number; any failure is printed, not thrown.
 */
package lucene;

import java.io.File;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;

/**
 * Prints every live document of a Lucene index, field by field.
 */
public class IndexReaderTest {

    public static void iterate(String indexDir) {
        try (IndexReader reader = IndexReader.open(FSDirectory.open(new File(indexDir)), true)) {
            for (int i = 0; i < reader.maxDoc(); i++) {
                if (!reader.isDeleted(i)) {
                    System.out.println(i + ": " + reader.document(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
