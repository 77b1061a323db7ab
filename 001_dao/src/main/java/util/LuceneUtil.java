/*
 * Static helpers over a Lucene 3.0 index on disk whose documents hold stored fields such as path,
 * tag, modified, version and owner, plus an analyzed contents field. Each call opens its own
 * IndexReader or IndexWriter on the index directory, does one job and closes it in finally, so
 * calls share nothing but the index files. Lookups by file scan every live document id and compare
 * the stored path with the file's absolute path. Keyword searches parse a query against contents.
 * Failures are mostly swallowed or printed, so callers get 0, an empty list or "" instead of an
 * exception.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import model.DiskObject;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.FilterIndexReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class LuceneUtil {
	/**
	 * Used for both the analyzer and the query parser, so text is tokenized the same way at index
	 * time and at query time.
	 */
	public static final Version LUCENE_CURRENT_VERSION = Version.LUCENE_30;
	/**
	 * Caps how many top-scoring hits a search collects, however many documents match.
	 */
	public static final int MAX_SEARCH_RESULT = 100;
	public static Logger log = Logger.getLogger("LuceneUtil");
	/**
	 * numDocs counts live documents only, so deleted ones are excluded; an index that can't be
	 * opened yields 0.
	 */
	public static long getDocumentCount(String indexDir) {
		long count = 0;
		IndexReader reader = null;
		boolean readOnly = true;
		try {
			reader = IndexReader.open(FSDirectory.open(new File(indexDir)), readOnly);
			count = reader.numDocs();
		} catch (Exception e) {
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}
		}
		return count;
	}
	/**
	 * Needs a writable reader (readOnly false) because it deletes through the reader; the
	 * deletions are committed when the reader is closed in finally. Every live document with the
	 * same path is deleted, not just the first.
	 */
	public static void deleteDocument(String indexDir,File file){
		String searchedPath = file.getAbsolutePath();
		IndexReader reader = null;
		boolean readOnly = false;
		try {
			reader = IndexReader.open(FSDirectory.open(new File(indexDir)), readOnly);
			// maxDoc counts the deleted slots too, which are skipped
			int docCount = reader.maxDoc();
			for(int i = 0; i < docCount; i++){
				if (reader.isDeleted(i)) {
					continue;
				}
				Document document = reader.document(i);
				String path = document.get("path");
				// The comparison is exact and uses the absolute path, so an entry stored under any
				// other spelling of the path is left alone.
				if(path.equals(searchedPath)){
					reader.deleteDocument(i);
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * The IndexWriter constructor without a create flag creates the index if it is missing and
	 * appends otherwise. LIMITED caps each field at Lucene's default token count. Optimizing after
	 * every add merges all segments, so each call costs more as the index grows.
	 */
	public static void indexDocument(String indexPath,File fileToIndex,DiskObject diskObject,boolean indexFile){
		File indexDir = new File(indexPath);
		
		IndexWriter indexWriter = null;
		try {
			indexWriter = new IndexWriter(FSDirectory.open(indexDir), new StandardAnalyzer(LUCENE_CURRENT_VERSION),
					IndexWriter.MaxFieldLength.LIMITED);
			indexWriter.addDocument(LuceneFileDocument.createDocument(fileToIndex, diskObject,indexFile));
			indexWriter.optimize();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (indexWriter != null) {
					indexWriter.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Search files on certain directory. However, the directory must be the
	 * root of authorized path.
	 * 
	 * @param indexDir
	 *            Directory of Lucene Index
	 * @param keyword
	 *            The keyword to search
	 * @param baseDir
	 *            The authorized root directory
	 * @return List of DiskObject
	 */
	public static List<DiskObject> searchFiles(String indexDir, String keyword, String baseDir) {
		List<DiskObject> searchResult = new ArrayList<DiskObject>();
		String field = "contents";
		IndexReader reader = null;
		Searcher searcher = null;
		boolean readOnly = true;
		try {
			reader = IndexReader.open(FSDirectory.open(new File(indexDir)), readOnly);
			searcher = new IndexSearcher(reader);
			Analyzer analyzer = new StandardAnalyzer(LUCENE_CURRENT_VERSION);
			QueryParser queryParser = new QueryParser(LUCENE_CURRENT_VERSION, field, analyzer);

			// The keyword goes through query syntax with contents as the default field; a parse
			// error is caught below and gives an empty list.
			Query query = queryParser.parse(keyword);
			// The false flag tells the collector that documents may not be scored in id order.
			TopScoreDocCollector collector = TopScoreDocCollector.create(MAX_SEARCH_RESULT, false);
			searcher.search(query, collector);
			ScoreDoc[] hits = collector.topDocs().scoreDocs;
			// totalHits counts every match and can exceed the collected hits.
			int totalHits = collector.getTotalHits();
			// only the collected top hits can be read
			for (int i = 0; i < Math.min(totalHits, hits.length); i++) {
				Document document = searcher.doc(hits[i].doc);
				String tag = document.get("tag");
				String path = document.get("path");
				String pathWithoutBase = path.substring(baseDir.length());
				pathWithoutBase = Util.replaceString(pathWithoutBase, '\\', "/");
				if (path != null) {
					File file = new File(path);
					// Entries whose file is no longer on disk are dropped, so the list can be
					// shorter than the hit count.
					if (file.exists()) {
						DiskObject object = new DiskObject();
						String name = file.getName();
						long version = Util.getVersion(name);
						// When Util.getVersion finds no version in the file name (returns 0),
						// version and owner come from the stored fields; otherwise both are taken
						// from the name.
						if (version == 0) {
							String storedVersion = document.get("version");
							if (storedVersion != null) {
								// A non-numeric stored version throws, which ends the loop; the
								// list built so far is still returned.
								object.setVersion(Long.parseLong(storedVersion));
							}
							object.setOwner(document.get("owner"));
						} else {
							object.setVersion(version);
							object.setOwner(Util.getOwner(name));
						}
						object.setName(Util.getFileNameWithoutVersion(name));
						object.setType(3);
						object.setPath(Util.getPathWithoutVersion(pathWithoutBase));
						object.setLastModified(file.lastModified());
						object.setTag(tag);
						// Size and modification time are read from the file on disk, not from the
						// index.
						object.setSize(file.length());
						searchResult.add(object);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (searcher != null) {
					searcher.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return searchResult;
	}

	/**
	 * Returns the paths of live documents whose stored modified time is later than
	 * remoteLastFileAccess, each with its first removeHeadLength characters cut off. A missing
	 * index directory gives an empty list.
	 */
	public static List<String> getFileVersions(String indexDir, long remoteLastFileAccess, int removeHeadLength) {
		List<String> result = new ArrayList<String>();
		File indexFile = new File(indexDir);
		if (indexFile.exists()) {
			IndexReader reader = null;
			boolean readOnly = true;
			try {
				reader = IndexReader.open(FSDirectory.open(new File(indexDir)), readOnly);
				int count = reader.maxDoc();
				for (int i = 0; i < count; i++) {
					if (reader.isDeleted(i)) {
						continue;
					}
					Document document = reader.document(i);
					long modified = 0;
					String strModified = document.get("modified");
					try{
						// A missing or non-numeric modified value leaves 0, so such a document
						// passes only when remoteLastFileAccess is negative.
						modified = Long.parseLong(strModified);
					}catch(Exception e){
						//do nothing
					}
					if (modified > remoteLastFileAccess) {
						String path = document.get("path").substring(removeHeadLength);
						// A backslash in the second position marks a drive letter whose colon was
						// cut off, so it is put back: "C\docs\a.txt" becomes "C:\docs\a.txt".
						if (path.charAt(1) == '\\') {
							path = path.substring(0, 1) + ":" + path.substring(1);
						}
						result.add(path);
					}
				}
			} catch (Exception e) {
				// Any failure ends the scan; the paths gathered so far are returned.
				U.p(e.getMessage());
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		return result;
	}

	private static class OneNormsReader extends FilterIndexReader {
		private String field;

		public OneNormsReader(IndexReader in, String field) {
			super(in);
			this.field = field;
		}

		@Override
		public byte[] norms(String field) throws IOException {
			return in.norms(this.field);
		}

	}

	/**
	 * Throws only when the index directory is missing; every other failure is swallowed. A changed
	 * document is written back from its stored fields.
	 */
	public static void modifyField(String indexDir, String fieldName, String oldValue, String newValue) throws Exception {
		File indexDirectory = new File(indexDir);
		if (!indexDirectory.exists()) {
			throw new Exception("Index does not exist");
		}
		System.out.println("modifyField()");
		IndexReader reader = null;
		boolean readOnly = false;
		try {
			reader = IndexReader.open(FSDirectory.open(indexDirectory), readOnly);
			List<Document> modified = new ArrayList<Document>();
			int count = reader.maxDoc();
			for (int i = 0; i < count; i++) {
				if (reader.isDeleted(i)) {
					continue;
				}
				Document document = reader.document(i);
				U.p("document " + i);
				List<Fieldable> fields = document.getFields();
				for (Fieldable field : fields) {
					String name = field.name();
					// Only the first field with this name whose value equals oldValue is replaced
					// in each document.
					if (name.equals(fieldName)) {
						String value = field.stringValue();
						if (value != null) {
							if (value.equals(oldValue)) {
								document.removeField(fieldName);
								// The new value is always stored and analyzed, whatever options
								// the replaced field had.
								document.add(new Field(fieldName, newValue, Field.Store.YES, Field.Index.ANALYZED));
								// the index keeps no edits of a loaded document: the old one is
								// deleted and the changed one added below
								reader.deleteDocument(i);
								modified.add(document);
								// Leaving the loop here is needed because the field list was just
								// changed, and continuing the for-each over it would throw
								// ConcurrentModificationException.
								break;
							}
						}
					}
				}
			}
			// Closing the reader commits the deletions and releases the index write lock, which
			// the IndexWriter below must acquire.
			reader.close();
			reader = null;
			IndexWriter indexWriter = new IndexWriter(FSDirectory.open(indexDirectory),
					new StandardAnalyzer(LUCENE_CURRENT_VERSION), IndexWriter.MaxFieldLength.LIMITED);
			for (Document document : modified) {
				indexWriter.addDocument(document);
			}
			indexWriter.close();
		} catch (Exception e) {
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the tag of the first live document whose stored path equals the file's absolute
	 * path, or "" when none matches or anything fails. A match without a tag field throws inside
	 * the try and also ends as "". Returning from inside try still runs finally, which closes the
	 * reader.
	 */
	public static String getTag(String indexDir, File file) {
		String searchedPath = file.getAbsolutePath();
		IndexReader reader = null;
		boolean readOnly = true;
		try {
			reader = IndexReader.open(FSDirectory.open(new File(indexDir)), readOnly);
			int docCount = reader.maxDoc();
			for (int i = 0; i < docCount; i++) {
				if (reader.isDeleted(i)) {
					continue;
				}
				Document document = reader.document(i);
				String path = document.get("path");
				if (path.equals(searchedPath)) {
					return document.getField("tag").stringValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}
		}
		return "";
	}

	public static void updatePath(String indexDir, File oldFile, File newFile) {
		File indexDirectory = new File(indexDir);
		IndexWriter indexWriter = null;
		try {
			indexWriter = new IndexWriter(FSDirectory.open(indexDirectory), new StandardAnalyzer(LUCENE_CURRENT_VERSION),
					IndexWriter.MaxFieldLength.LIMITED);
			Document doc = new Document();
			// path is indexed unanalyzed, so the whole absolute path is a single term and can be
			// matched exactly by the Term below.
			doc.add(new Field("path", newFile.getAbsolutePath(), Field.Store.YES, Field.Index.NOT_ANALYZED));
			doc.add(new Field("modified", Long.toString(newFile.lastModified()), Field.Store.YES, Field.Index.NOT_ANALYZED));
			String tag = "";
			// The tag is reset to "" rather than carried over from the old entry.
			doc.add(new Field("tag", tag, Field.Store.YES, Field.Index.NOT_ANALYZED));
			// The tag value and the parsed file text are both added under contents, so a keyword
			// search in searchFiles can match either.
			doc.add(new Field("contents", tag, Field.Store.YES, Field.Index.ANALYZED));
			String content = LuceneFileDocument.parse(newFile);
			doc.add(new Field("contents", content, Field.Store.NO, Field.Index.ANALYZED));
			Term term = new Term("path", oldFile.getAbsolutePath());
			// updateDocument deletes every document whose path term equals the old absolute path
			// and then adds the new one; if nothing matches it just adds.
			indexWriter.updateDocument(term, doc);
			indexWriter.optimize();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (indexWriter != null) {
					indexWriter.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static List<DiskObject> searchOnPath(String indexDir, String filename) {
		List<DiskObject> searchResult = new ArrayList<DiskObject>();
		String field = "path";
		IndexReader reader = null;
		Searcher searcher = null;
		boolean readOnly = true;
		try {
			reader = IndexReader.open(FSDirectory.open(new File(indexDir)), readOnly);
			searcher = new IndexSearcher(reader);
			Analyzer analyzer = new StandardAnalyzer(LUCENE_CURRENT_VERSION);
			QueryParser queryParser = new QueryParser(LUCENE_CURRENT_VERSION, field, analyzer);

			// A TermQuery skips the analyzer, so filename must equal the indexed path term
			// exactly.
			Query query = new TermQuery(new Term("path", filename));
			TopScoreDocCollector collector = TopScoreDocCollector.create(MAX_SEARCH_RESULT, false);
			searcher.search(query, collector);
			ScoreDoc[] hits = collector.topDocs().scoreDocs;
			int totalHits = collector.getTotalHits();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return searchResult;
	}
}
