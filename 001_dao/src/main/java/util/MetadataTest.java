/*
 * Spring-run JUnit tests that load applicationContext.xml, read a serialized Config from
 * web/WEB-INF/config, set WebUtil.BASE_DIR from it and then save or read metadata for
 * /test/xyz.txt under the personal metadata directory for id 1. The read test only finds data if
 * the save has run first, and JUnit 4 does not fix method order.
 */
package util;

import dao.GroupDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import junit.framework.Assert;

import model.DiskObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration({"/applicationContext.xml"})
public class MetadataTest {
	@Autowired private GroupDAO siteDAO ;
	
	@Test
	public void testWriteMetadata(){
		System.out.println("test write meta data");
		File configFile = new File("web/WEB-INF","config");
		Assert.assertNotNull(configFile);
		// The path is relative, so the test only passes when run from a working directory that
		// contains web/WEB-INF/config.
		Assert.assertTrue(configFile.exists());
		try{
			FileInputStream fis = new FileInputStream(configFile);
			ObjectInputStream ois = new ObjectInputStream(fis);
			Config config = (Config)ois.readObject();
			// BASE_DIR is a static field, so the value stays set for later tests in the same JVM.
			WebUtil.BASE_DIR = config.getBaseDir();
			String metaDataDir = WebUtil.getPersonalMetadataDir(1);
			String metaDataPath = "/test/xyz.txt";
			WebUtil.saveFileMetadata(metaDataDir + metaDataPath, "sampleuser", 39, "a");
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	@Test 
	public void testReadMetadata(){
		System.out.println("test read");
		File configFile = new File("web/WEB-INF","config");
		Assert.assertNotNull(configFile);
		Assert.assertTrue(configFile.exists());
		try{
			FileInputStream fis = new FileInputStream(configFile);
			ObjectInputStream ois = new ObjectInputStream(fis);
			Config config = (Config)ois.readObject();
			WebUtil.BASE_DIR = config.getBaseDir();
			String metaDataDir = WebUtil.getPersonalMetadataDir(1);
			String metaDataPath = "/test/xyz.txt";
			DiskObject metadata = WebUtil.readFileMetadata(metaDataDir + metaDataPath);
			// A null result would throw here; that too is only printed.
			System.out.println(metadata.getOwner());
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	
}
