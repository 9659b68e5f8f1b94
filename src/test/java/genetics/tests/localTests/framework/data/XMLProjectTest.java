/*
 * Checks XMLProject on temporary XML files: a read-only project still answers with an empty name
 * after its file is deleted, and a writable project's name and note are read back by a new
 * XMLProject made on the same path after closeProject.
 */
package genetics.tests.localTests.framework.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import genetics.apps.framework.data.internal.project.XMLProject;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class XMLProjectTest {

	@Test
	public void testReadOnly() throws IOException {
		File f = File.createTempFile("Test",".xml");
		XMLProject p = new XMLProject(f.getAbsolutePath(),true);		
		// must not be a problem!
		f.delete();
		
		assertEquals("",p.getName());
		assertTrue(p.isReadOnly());		
	}
	
	
	@Test
	public void testSaving() throws IOException {
		File f = File.createTempFile("Test",".xml");
		XMLProject p = new XMLProject(f.getAbsolutePath());
		
		assertEquals("",p.getName());
		p.setName("asdf");
		p.setProjectNote("ppppp");
		p.setReferenceFile("ref.xml");
		assertEquals("asdf",p.getName());
		assertEquals("ppppp",p.getProjectNote());
		assertFalse(p.isReadOnly());

		// close 
		p.closeProject();
		// reopen
		p = new XMLProject(f.getAbsolutePath());
		assertEquals("asdf",p.getName());
		assertEquals("ppppp",p.getProjectNote());
		assertFalse(p.isReadOnly());
		
		f.delete();
	}
}
