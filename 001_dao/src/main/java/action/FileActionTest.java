/*
 * JUnit tests that drive FileAction and LuceneUtil against real directories and files on the local
 * disk, so they only do anything where those paths exist. The static block sets WebUtil.BASE_DIR
 * to a local root before any test runs. The FileAction tests build the action by hand: request
 * parameters through setters, a fresh FileLockMap, a mocked session map that returns a user with
 * id 1, and a mocked request. They then call renameFile and print any exception rather than fail.
 * The Lucene tests change, search or rebuild an index and then print every document through
 * IndexReaderTest.iterate, so results are judged by reading the output.
 */
package action;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lucene.IndexReaderTest;

import model.User;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;
import org.mockito.Mockito;

import util.FileLockMap;
import util.LuceneFileDocument;
import util.LuceneUtil;
import util.U;
import util.WebUtil;

public class FileActionTest
{
    /**
     * The Lucene version handed to the StandardAnalyzer of both index writers in
     * doComprehensiveTest.
     */
    public static final Version LUCENE_CURRENT_VERSION;
    public static final int MAX_SEARCH_RESULT = 100;
    static
    {
        WebUtil.BASE_DIR = "C:/createdata";
        System.out.println("set base dir");
        LUCENE_CURRENT_VERSION = Version.LUCENE_30;
    }
    @Test
    public void testRenameFile()
    {
        System.out.println("==========first");
        String fileName = "b.txt";
        String newName = "a.txt";
        String newName2 = "c.txt";
        // The second rename starts from the first one's result: b.txt becomes a.txt, then a.txt
        // becomes c.txt. It only finds its file if the first rename took effect on disk.
        doRename(fileName, newName);
        System.out.println("===========second");
        fileName = newName;
        doRename(fileName, newName2);
    }

    private void doRename(String fileName, String newName)
    {
        FileAction fileAction = new FileAction();
        fileAction.setParentDir("/");
        fileAction.setFileName(fileName);
        fileAction.setNewName(newName);
        fileAction.setFileLockMap(new FileLockMap());
        User user = new User();
        user.setId(1);
        // The Mockito session answers only get("user"); any other key gives null.
        Map sessionMap = (Map)Mockito.mock(Map.class);
        Mockito.when(sessionMap.get("user")).thenReturn(user);
        fileAction.setSession(sessionMap);
        // The request is a bare mock, and nothing the action sets on it is checked afterwards.
        HttpServletRequest httpServletRequest = (HttpServletRequest)Mockito.mock(HttpServletRequest.class);
        fileAction.setServletRequest(httpServletRequest);
        // Exceptions are printed and not rethrown, so the test passes whatever renameFile throws.
        try
        {
            fileAction.renameFile();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    @Test
    public void testCopyFile() throws Exception
    {
        // The file and new names are null and only a target group name is set; the call is still
        // renameFile, the same one testRenameFile uses.
        String fileName = null;
        String newName = null;
        String newSiteName = null;
        FileAction fileAction = new FileAction();
        fileAction.setParentDir("/");
        fileAction.setFileName(fileName);
        fileAction.setNewName(newName);
        fileAction.setNewGroupName("testgroup2020");
        fileAction.setFileLockMap(new FileLockMap());
        User user = new User();
        user.setId(1);
        Map sessionMap = (Map)Mockito.mock(Map.class);
        Mockito.when(sessionMap.get("user")).thenReturn(user);
        fileAction.setSession(sessionMap);
        HttpServletRequest httpServletRequest = (HttpServletRequest)Mockito.mock(HttpServletRequest.class);
        fileAction.setServletRequest(httpServletRequest);
        try
        {
            fileAction.renameFile();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    @Test
    public void testModifyLuceneField() throws Exception
    {
        System.out.println("modifying field....");
        String indexDir = "C:/createdata/personals/1000/1/index"; //change this indexdir to another index dir
        // Passes the field name, the old value and the new value to LuceneUtil.modifyField, then
        // prints the index so the change can be seen.
        LuceneUtil.modifyField(indexDir, "path", "C:\\createdata\\personals\\1000\\1\\file\\Untitled.png", "C:\\createdata\\personals\\1000\\1\\file\\UntitledXYZ.png");
        IndexReaderTest.iterate(indexDir);
    }
    @Test
    public void testReadLuceneIndex()
    {
        System.out.println("testReadLuceneIndex");
        String indexDir = "C:/createdata/personals/1000/1/index"; //change this indexdir to another index dir
        IndexReaderTest.iterate(indexDir);
    }
    @Test
    public void testUpdatePath()
    {
        System.out.println("test UPdate Path");
        String indexDir = "C:/logs/idx"; //change this indexdir to another index dir
        String newPath = "C:\\log\\camera.log";
        String oldPath = "C:\\logs\\createdata.log";
        // Old and new paths are passed as File objects; the result is judged from the printout
        // that follows.
        LuceneUtil.updatePath(indexDir, new File(oldPath), new File(newPath));
        System.out.println("===========Start iterating -0---------");
        IndexReaderTest.iterate(indexDir);
    }
    @Test
    public void testIndexFile()
    {
        // Only declares an index path. There are no calls or assertions, so this test always
        // passes.
        String indexPath = "C:/createdata/personals/1000/1/index"; //change this indexdir to another index dir
    }
    @Test
    public void testSearchOnPath()
    {
        String indexDir = "C:/createdata/personals/1000/1/index";
        String path = "C:\\createdata\\personals\\1000\\1\\file\\easy.txt";
        // The search result is not kept; the documents printed afterwards are the only output to
        // check.
        LuceneUtil.searchOnPath(indexDir, path);
        //iterate all docs in indexDir
        IndexReaderTest.iterate("C:/createdata/personals/1000/1/index");
    }
    @Test
    public void comprehensiveTest() throws Exception
    {
        File fileToIndex = new File("C:/log/bluetooth.log");
        
        File replacement = new File("C:/log/Audio.log");
        String indexDir = "C:/logs/idx";
        doComprehensiveTest(indexDir, fileToIndex, replacement);
        System.out.println("=======$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
    }

    private void doComprehensiveTest(String indexDir, File fileToIndex, File replacement) throws Exception
    {
        File dir = new File(indexDir);
        // Deletes the files directly inside the index directory so each run starts from an empty
        // index.
        if (dir.exists())
        {
            File[] children = dir.listFiles();
            for (File child : children)
            {
                child.delete();
            }
        }
        IndexWriter indexWriter = null;
        try
        {
            // The first writer adds two documents. One has name, path, modified, tag and contents
            // fields; the other has only a name.
            indexWriter = new IndexWriter(FSDirectory.open(dir), new StandardAnalyzer(
            LUCENE_CURRENT_VERSION), IndexWriter.MaxFieldLength.LIMITED);
            Document doc = new Document();
            doc.add(new Field("name", "C:\\alpha", Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field("path", fileToIndex.getPath(), Field.Store.YES,
            Field.Index.NOT_ANALYZED));
            doc.add(new Field("modified", Long.toString(fileToIndex.lastModified()),
            Field.Store.YES, Field.Index.NOT_ANALYZED));
            String tag = "";
            doc.add(new Field("tag", tag, Field.Store.YES, Field.Index.NOT_ANALYZED));
            // 'contents' is added twice, as a stored empty tag and as the unstored parsed text,
            // and Lucene indexes both under the same field name.
            doc.add(new Field("contents", tag, Field.Store.YES, Field.Index.ANALYZED));

            String parsedText = LuceneFileDocument.parse( fileToIndex);
            doc.add(new Field("contents", parsedText, Field.Store.NO, Field.Index.ANALYZED));
            doc.add(new Field("address", "alphaAddress", Field.Store.YES, Field.Index.ANALYZED));

            indexWriter.addDocument(doc);
            doc = new Document();
            doc.add(new Field("name", "C:\\beta", Field.Store.YES, Field.Index.NOT_ANALYZED));
            indexWriter.addDocument(doc);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Rethrown after printing, so a failed index build fails the test while the finally
            // block still closes the writer.
            throw e;
        }
        finally
        {
            if (indexWriter != null)
            {
                try
                {
                    U.p("closing indexWriter");
                    // Closing commits the added documents and releases the index's write lock,
                    // which must happen before the second IndexWriter opens the same directory.
                    indexWriter.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        try
        {
            indexWriter = new IndexWriter(FSDirectory.open(dir), new StandardAnalyzer(
            LUCENE_CURRENT_VERSION), IndexWriter.MaxFieldLength.LIMITED);
            // Printed while the second writer is open, this shows what the first writer committed.
            IndexReaderTest.iterate(indexDir);
            Document newDoc = new Document();
            newDoc.add(new Field("name", "D:\\gamma" , Field.Store.YES, Field.Index.NOT_ANALYZED));

            String tag = "";
            newDoc.add(new Field("tag", tag, Field.Store.YES, Field.Index.NOT_ANALYZED));

            newDoc.add(new Field("contents", tag, Field.Store.YES, Field.Index.ANALYZED));
            // updateDocument deletes each document whose untokenised 'path' equals the indexed
            // file's path and adds newDoc, which has no path. The 'beta' document has no path and
            // survives, so 'beta' and 'gamma' should remain.
            indexWriter.updateDocument(new Term("path", fileToIndex.getPath()), newDoc);
            // optimize merges the segments, which purges the deleted document before the final
            // printout.
            indexWriter.optimize();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            if (indexWriter != null)
            {
                try
                {
                    U.p("closing indexWriter");
                    indexWriter.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        IndexReaderTest.iterate(indexDir);
    }
}
