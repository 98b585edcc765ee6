/*
 * Parses a medication-list XML stream with a namespace-aware SAX reader and passes the element
 * events to MedListXmlHandler. Afterwards it copies the handler's status, error message,
 * medications, categories and list info into fields that the getters read. setGlobalVars must be
 * called before readXml, because the handler and the logging both use it. Failures in parser
 * setup, number parsing, I/O or SAX are logged and turned into numeric status codes instead of
 * being thrown to the caller.
 */
package com.obvozo.aneiv.ng.lite;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MedListLoader extends Activity {
  private ArrayList<Medication> medications = new ArrayList<>(); // Used to store all medications
  
  private ArrayList<Category> categories = new ArrayList<>(); // Used to store all categories
  private MedListXmlHandler xmlHandler;
  private int medicationCount = 0;
  private int categoryCount = 0;
  /**
   * Zero until readXml runs; afterwards it holds either a code set in readXml or the status the
   * handler reports.
   */
  private int status = 0;
  private ListInfo listInfo = null;
  private String errorMessage = "";
  private int hasListId;
  private GlobalVars globalVars;

  public int getStatus() {
    return status;
  }

  /**
   * Set the programs global variables
   * @param globalVars GlobalVars
   */
  public void setGlobalVars(GlobalVars globalVars) {
    this.globalVars = globalVars;
  }

  public void readXml(InputStream xml) {
    try {
      // Reset first so that a code left over from an earlier call does not survive a later read.
      status = 0;
      // Get the SAXParser; XML Reader
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      SAXParser sp = null;
      XMLReader xr = null;
      try {
        sp = spf.newSAXParser();
        xr = sp.getXMLReader();
      } catch (SAXException se) {
        globalVars.logException("XMLParser","readXML SaxException message:", se);
        status = 610;
      } catch (ParserConfigurationException pce) {
        globalVars.logException("XMLParser","readXML SaxException message:", pce);
        status = 620;
      }

      /* Create a new ContentHandler and apply it to the XML-Reader */
      xmlHandler = new MedListXmlHandler();
      xmlHandler.setGlobalVars(globalVars);
      // If factory setup failed above, the 610 or 620 code set there is overwritten here with 250.
      if (sp == null || xr == null)
        status = 250; // Internal error while parsing
      else {
        xr.setContentHandler(xmlHandler);
        // Do not resolve external entities where the reader supports switching them off
        try {
          // A reader that does not recognise or support one of these features throws a
          // SAXException subclass, which is ignored so that parsing still goes ahead with that
          // reader's defaults.
          xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
          xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
        }
        // parse the xml input
        xr.parse(new InputSource(xml));
        // This is either the error code read from the document's errors section or a code the
        // handler set in its endDocument checks.
        status = xmlHandler.getStatus();
        errorMessage = xmlHandler.getErrorMessage();
        medications = xmlHandler.getMedications();
        medicationCount = medications.size();
        categories = xmlHandler.getCategories();
        categoryCount = categories.size();
        listInfo = xmlHandler.getListInfo();
        // Reduces the list id to a flag, so an id of 5 gives 1 and an id of 0 or -1 gives 0.
        if (listInfo.getListId() > 0)
          hasListId = 1;
        else
          hasListId = 0;
      }
    } catch (NumberFormatException nfe) {
      globalVars.logException("XMLParser","ReadXML-nfe", nfe);
      status = 130;
    } catch (IOException jiio) {
      globalVars.logException("XMLParser","ReadXML-jiio", jiio);
      status = 140;
    } catch (SAXException oxsse) {
      globalVars.logException("XMLParser","ReadXML-oxsse", oxsse);
      status = 610;
    }
  }

  public int getMedicationCount() {
    return medicationCount;
  }

  public int getCategoryCount() {
    return categoryCount;
  }

  public int hasListId() {
    return hasListId;
  }

  public ArrayList<Category> getCategories() {
    return categories;
  }

  public ArrayList<Medication> getMedications() {
    return medications;
  }

  /**
   * Returns an object that contains information about the imported list
   * @return ListInfo Object
   */
  public ListInfo getListInfo() {
    return listInfo;
  }

}
