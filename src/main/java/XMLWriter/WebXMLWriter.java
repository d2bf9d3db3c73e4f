package XMLWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Adds servlet and servlet-mapping entries for every jsp file found under a directory to an
 * existing web.xml file.
 */
public class WebXMLWriter {
  private ArrayList fileNameArray = null ;

  /**
   * Collects the names of all files below the given path that end with the given suffix and
   * returns the array.
   *
   * @param fileName path of the file or directory to scan
   * @param suffix suffix the file names must end with
   * @return the collected file names
   */
  public ArrayList getFilterFiles(String fileName, String suffix) {
    File fileToScan = new File(fileName) ;

    // The list builds up across calls and recursive steps. Call clearFileArray before scanning
    // another root.
    if (fileNameArray == null) {
      fileNameArray = new ArrayList<File>() ;
    }

    if ((fileToScan.isFile() == false) || (fileToScan.toString().endsWith(suffix) == false)) {
      String fs[] = fileToScan.list() ;

      for (int i = 0; i < fs.length; i++) {
        File f = new File(new StringBuffer().append(fileToScan.toString()).append("/").append(fs[i]).toString()) ;

        if (f.isFile()) {
          if (fs[i].endsWith(suffix)) {
            fileNameArray.add(f.toString()) ;
          }
        } else {
          // recursively call until we have gone to the bottom of file system
          getFilterFiles(f.toString(), suffix) ;
        }
      }
    } else {
      // A single matching file is stored as a File, while others are stored as Strings. Callers
      // use toString, which gives the path for both.
      fileNameArray.add(fileToScan) ;
    }

    return fileNameArray ;
  }

  /**
   * copies the input file into the output file
   *
   * @param fInName
   * @param fOutName
   * @return false when the copy failed, which is printed
   */
  private boolean duplicateFile(String fInName, String fOutName){
    int b ;

    FileInputStream in = null ; FileOutputStream out = null ;
    // Open the files for input and output.

    try {
      in = new FileInputStream(fInName) ;

      out = new FileOutputStream(fOutName) ;

      // Set up a loop to read in the file one byte at a time and write it out.
      // When the code gets to the end of the file, -1 is returned from the
      // read() method. At that time, we exit the loop.
      while ((b = in.read()) != -1) {
        out.write(b) ;
      }

      // Close the files.
      in.close() ;
      out.close() ;
      return true;
    } catch (Throwable t) {
      System.out.println(new StringBuffer().append("t.getMessage() = ").append(t.getMessage()).toString()) ;
    }
    return false;
  }

  public void generateXMLEntries(String jspFolder, String xmlFilePath) {
    String filePath ;
    Document doc ;
    ArrayList files ;

    // The builder does not validate, so web.xml is parsed without checking it against its DTD.
    SAXBuilder builder = new SAXBuilder(false) ;
    FileOutputStream writer = null ;
    File f = null ;
    filePath = xmlFilePath ;

    // The backup must be written before web.xml is opened for writing, because opening a
    // FileOutputStream truncates it. The document is then parsed from the .bak copy.
    // Without a new backup nothing is written, so a stale .bak never takes the place of web.xml.
    if (!duplicateFile(filePath, filePath + ".bak")) {
      return ;
    }

    files = getFilterFiles(jspFolder, ".jsp") ;
    // note this writes over the file so we must create a temp so
    // that we can read the file in
    f = new File(filePath);

    try {
      try {
        doc = builder.build(new File(filePath + ".bak")) ;

        Element docElement ;

        docElement = doc.getRootElement() ;

        // A DTD-based web.xml wants all servlet elements, then all servlet-mapping elements, each
        // after the children listed here, so the new ones go in after the last of those.
        List before = Arrays.asList("icon", "display-name", "description", "distributable",
            "context-param", "filter", "filter-mapping", "listener", "servlet") ;
        int servletIndex = 0 ;
        int mappingIndex = 0 ;
        for (int i = 0; i < docElement.getContentSize(); i++) {
          if (docElement.getContent(i) instanceof Element) {
            String name = ((Element) docElement.getContent(i)).getName() ;
            if (before.contains(name)) {
              servletIndex = i + 1 ;
            }
            if (before.contains(name) || name.equals("servlet-mapping")) {
              mappingIndex = i + 1 ;
            }
          }
        }

        Element servletElem ;
        Element servletNameElem ;
        Element servletClassElement ;
        Element servletMappingElement ;
        Element servletMappingNameElement ;
        Element servletPatternElement ;
        StringTokenizer tokenizer ;

        String servletName = "" ;
        String servletClass = "" ;
        String jspPath = "" ;
        String namePrefix = "" ;
        String pathWithoutExtension ;
        String pathSegment = "" ;
        String dot = "." ;
        String servletMappingName ;
        String servletPattern ;

        // The new elements take the namespace of the root, which a web.xml with a schema has.
        for (int i = 0; i < files.size(); i++) {
          servletElem = new Element("servlet", docElement.getNamespace()) ;
          servletNameElem = new Element("servlet-name", docElement.getNamespace()) ;
          servletClassElement = new Element("servlet-class", docElement.getNamespace()) ;
          servletMappingElement = new Element("servlet-mapping", docElement.getNamespace()) ;
          servletMappingNameElement = new Element("servlet-name", docElement.getNamespace()) ;
          servletPatternElement = new Element("url-pattern", docElement.getNamespace()) ;

          jspPath = files.get(i).toString() ;

          // This cuts at the first occurrence of jspFolder, the scanned root every collected
          // path begins with, so the pattern is relative to it.
          int rootIndex = jspPath.indexOf(jspFolder);
          if (rootIndex >= 0) {
            jspPath = jspPath.substring(rootIndex + jspFolder.length());
          }
          while (jspPath.startsWith(File.separator)) {
            jspPath = jspPath.substring(1);
          }

          servletPattern = "/" + jspPath ;

          // This takes the path up to ".jsp" without the extension. For example, with jspFolder
          // "/web" and file "/web/admin/login.jsp", jspPath is "admin/login.jsp", the pattern
          // is "/admin/login.jsp" and pathWithoutExtension is "admin/login". The scan only collects names
          // ending in ".jsp", so lastIndexOf finds the extension, even below a folder like "old.jsp".
          pathWithoutExtension = jspPath.substring(0, jspPath.lastIndexOf(dot + "jsp")) ;
          tokenizer = new StringTokenizer(pathWithoutExtension, File.separator) ;

          // namePrefix stays empty, so every generated name starts with an underscore.
          servletName = namePrefix ;
          servletMappingName = namePrefix ;
          servletClass = "jsp_servlet" ;

          while (tokenizer.hasMoreTokens()) {
            pathSegment = tokenizer.nextToken() ;

            servletName = servletName + "_" + pathSegment ;
            servletMappingName = servletMappingName + "_" + pathSegment ;

            // After nextToken, countTokens gives the tokens still left, so 0 marks the last one.
            // "admin/login" gives name "_admin_login" and class "jsp_servlet._admin.__login".
            if (tokenizer.countTokens() > 0) {
              servletClass = servletClass + dot + "_" + pathSegment ;
            } else { // the last token gets two underscores instead of one
              servletClass = servletClass + dot + "__" + pathSegment ;
            }
          }

          servletNameElem.addContent(servletName) ;

          servletMappingNameElement.addContent(servletMappingName) ;
          servletClassElement.addContent(servletClass) ;
          servletPatternElement.addContent(servletPattern) ;

          servletElem.addContent(servletNameElem) ;
          servletElem.addContent(servletClassElement) ;

          servletMappingElement.addContent(servletMappingNameElement) ;
          servletMappingElement.addContent(servletPatternElement) ;

          // The new entries go in at the places found above, all servlets before all mappings, with a servlet
          // and its mapping for each file. Running this again on the edited file adds them a
          // second time.
          docElement.addContent(servletIndex++, servletElem) ;
          // the servlet just put in moves the place of the mappings on by one
          mappingIndex = mappingIndex + 2 ;
          docElement.addContent(mappingIndex - 1, servletMappingElement) ;
        }
        XMLOutputter outputter = new XMLOutputter() ;

        // print to the file
        // web.xml is opened, and so truncated, only now that the document is ready
        writer = new FileOutputStream(f) ;
        outputter.output(doc, writer) ; // prints the modified parsed document
      }
      finally {
        try {
          if (writer != null) {
            writer.close() ;
          }
        } catch (Throwable t) {
          System.out.println(new StringBuffer().append("Thrown = ").append(t).toString()) ;
        }
      }

    } catch (Exception e) {
      System.out.println(new StringBuffer().append("Exception : ").append(e).toString()) ;
    }
  }

  public void clearFileArray() {
    this.fileNameArray.clear() ;
  }

  public static void main(String[] args) {
    if (args.length != 2) {
      System.out.println("Usage : java WebXMLWriter <path where jsp files are to be found> <path of xml file to edit>") ;
      System.exit(0) ;
    }

    WebXMLWriter serviceWriter = new WebXMLWriter() ;

    serviceWriter.generateXMLEntries(args[0],
        args[1]) ;
  }
}
