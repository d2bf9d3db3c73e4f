/*
 * Tests the WebXMLWriter tool, which scans a folder for .jsp files and adds a servlet and a
 * servlet-mapping for each page to a web.xml after saving a .bak copy. Each test lays out files in
 * a JUnit temporary folder with file and runs the tool, either through main in this JVM or through
 * run in a child JVM when relative paths matter. It then reads the XML back with JDOM, mostly
 * through entries, to compare servlet names, classes and URL patterns.
 */
package XMLWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebXMLWriterTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder() ;

  private File file(String path, String text) throws Exception {
    File f = new File(tmp.getRoot(), path) ;
    // Parent folders are created first so nested paths such as web/x/y/b.jsp can be written.
    f.getParentFile().mkdirs() ;
    Files.writeString(f.toPath(), text) ;
    return f ;
  }

  /** Maps the servlet-name of each parent element in web.xml, in the root's namespace, to the text of its child; a name may come once. */
  private Map<String, String> entries(File webXml, String parent, String child) throws Exception {
    Map<String, String> map = new HashMap<>() ;
    Element root = new SAXBuilder().build(webXml).getRootElement() ;
    // Lookups use the root's namespace, so with xmlns="urn:web" the added elements are found only
    // if the tool wrote them in that same namespace.
    for (Object o : root.getChildren(parent, root.getNamespace())) {
      Element e = (Element) o ;
      assertNull(map.put(e.getChildText("servlet-name", root.getNamespace()), e.getChildText(child, root.getNamespace()))) ;
    }
    return map ;
  }

  /** Runs the tool in a child java process started in dir and returns what it prints. */
  private String run(File dir, String... args) throws Exception {
    // Starts the same java binary with the test's own class path so the child can load the
    // compiled tool class.
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "XMLWriter.WebXMLWriter")) ;
    cmd.addAll(List.of(args)) ;
    // Errors are merged into the output so a stack trace reaches the returned text and the failure
    // message.
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start() ;
    // All output is read before waitFor, so a full pipe cannot block the child while the test
    // waits for it to exit.
    String out = new String(p.getInputStream().readAllBytes()) ;
    // A nonzero exit fails the test and shows the child's output as the message.
    assertEquals(out, 0, p.waitFor()) ;
    return out ;
  }

  @Test
  public void mainAddsAServletAndAMappingForEveryJsp() throws Exception {
    String original = "<web-app xmlns=\"urn:web\"><display-name>app</display-name><welcome-file-list/></web-app>" ;
    File webXml = file("web.xml", original) ;
    File index = file("web/index.jsp", "") ;
    file("web/admin/login.jsp", "") ;
    file("web/notes.txt", "") ;

    WebXMLWriter.main(new String[] {index.getParent(), webXml.getPath()}) ;

    assertEquals(original, Files.readString(new File(webXml.getPath() + ".bak").toPath())) ;
    List<String> order = new ArrayList<>() ;
    for (Object o : new SAXBuilder().build(webXml).getRootElement().getChildren()) {
      order.add(((Element) o).getName()) ;
    }
    // The new elements sit after display-name and before welcome-file-list, with every servlet
    // ahead of every mapping; their order among themselves is not checked.
    assertEquals(List.of("display-name", "servlet", "servlet", "servlet-mapping", "servlet-mapping", "welcome-file-list"), order) ;
    // Example: web/admin/login.jsp gives the name _admin_login, the class
    // jsp_servlet._admin.__login and the pattern /admin/login.jsp, while notes.txt is skipped.
    assertEquals(Map.of("_index", "jsp_servlet.__index", "_admin_login", "jsp_servlet._admin.__login"),
        entries(webXml, "servlet", "servlet-class")) ;
    assertEquals(Map.of("_index", "/index.jsp", "_admin_login", "/admin/login.jsp"),
        entries(webXml, "servlet-mapping", "url-pattern")) ;
  }

  @Test
  public void getFilterFilesScansEveryDepthAndAddsUntilCleared() throws Exception {
    File a = file("web/a.jsp", "") ;
    File b = file("web/x/y/b.jsp", "") ;
    file("web/x/c.txt", "") ;
    File single = file("other/d.jsp", "") ;
    WebXMLWriter writer = new WebXMLWriter() ;

    ArrayList found = writer.getFilterFiles(a.getParent(), ".jsp") ;
    assertEquals(2, found.size()) ;
    assertEquals(Set.of(a.getPath(), b.getPath()), new HashSet<Object>(found)) ;

    writer.getFilterFiles(single.getPath(), ".jsp") ;
    // The same list object grows, since the second call appends to what the first found.
    assertEquals(3, found.size()) ;
    // A path that is a file rather than a folder is itself added.
    assertEquals(single, found.get(2)) ;

    writer.clearFileArray() ;
    assertEquals(List.of(single), writer.getFilterFiles(single.getPath(), ".jsp")) ;
  }

  @Test
  public void failuresAreReportedAndWebXmlIsLeftAsItWas() throws Exception {
    // The truncated root makes parsing fail, yet the backup is still copied first.
    File webXml = file("web.xml", "<web-app>") ;
    File index = file("web/index.jsp", "") ;
    file("gone.xml.bak", "<web-app/>") ;
    PrintStream stdout = System.out ;
    ByteArrayOutputStream out = new ByteArrayOutputStream() ;
    ByteArrayOutputStream gone = new ByteArrayOutputStream() ;
    try {
      // Each run prints into its own buffer, and the finally block restores stdout even if main
      // throws.
      System.setOut(new PrintStream(out, true)) ;
      WebXMLWriter.main(new String[] {index.getParent(), webXml.getPath()}) ;
      System.setOut(new PrintStream(gone, true)) ;
      WebXMLWriter.main(new String[] {index.getParent(), tmp.getRoot() + "/gone.xml"}) ;
    } finally {
      System.setOut(stdout) ;
    }

    assertTrue(out.toString(), out.toString().startsWith("Exception : ")) ;
    assertEquals("<web-app>", Files.readString(new File(webXml.getPath() + ".bak").toPath())) ;
    assertEquals("<web-app>", Files.readString(webXml.toPath())) ;
    // no web.xml to copy: nothing is written from the stale backup
    assertTrue(gone.toString(), gone.toString().startsWith("t.getMessage() = ")) ;
    assertEquals(List.of("gone.xml.bak", "web", "web.xml", "web.xml.bak"), List.of(tmp.getRoot().list()).stream().sorted().toList()) ;
  }

  @Test
  public void folderAndExtensionAreCutWhereTheyStand() throws Exception {
    File webXml = file("web.xml", "<web-app/>") ;
    File home = file("web/webapp/home.jsp", "") ;
    file("web/old.jsp/a.jsp", "") ;

    // The child starts in web, so "." and "../web.xml" resolve there, which main in this JVM
    // cannot arrange.
    assertEquals("", run(home.getParentFile().getParentFile(), ".", "../web.xml")) ;

    // Only the leading "." and the final .jsp are cut, so the folder old.jsp keeps its dot, as in
    // _old.jsp_a and jsp_servlet._old.jsp.__a.
    assertEquals(Map.of("_webapp_home", "jsp_servlet._webapp.__home", "_old.jsp_a", "jsp_servlet._old.jsp.__a"),
        entries(webXml, "servlet", "servlet-class")) ;
    assertEquals(Map.of("_webapp_home", "/webapp/home.jsp", "_old.jsp_a", "/old.jsp/a.jsp"),
        entries(webXml, "servlet-mapping", "url-pattern")) ;
  }

  @Test
  public void wrongArgumentCountPrintsUsage() throws Exception {
    // With no arguments the tool prints usage, and run also requires an exit code of zero.
    assertTrue(run(tmp.getRoot()).startsWith("Usage : java WebXMLWriter ")) ;
  }
}
