/*
 * Builds ListInfo, Category and Medication objects from SAX events for a medication-list document.
 * startDocument creates the text buffer and ListInfo, so it must run before any other callback.
 * startElement raises the in-section flags and creates a fresh Category or Medication. characters
 * fills the shared buffer, and endElement URL-decodes that buffer, clears it, closes sections and
 * stores the value in whichever open objects match the tag name. endDocument then checks that a
 * list, a category and a medication were all seen, and stores the collected medication ids on the
 * ListInfo.
 */
package com.obvozo.aneiv.ng.lite;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class MedListXmlHandler extends DefaultHandler {

    private Medication medication; // Medication object for storing XML parsed medications
    private ArrayList<Medication> medications = new ArrayList<>(); // Used to store all medications
    private Category category; // temporary Category Object
    private ArrayList<Category> categories = new ArrayList<>(); // Used to store all categories
    private ListInfo listInfo;
    /**
     * Holds every character received since the last end tag, so it can also include whitespace
     * that comes before a child's start tag; this is why values are trimmed before use.
     */
    private StringBuffer text; // Buffer for XML import
    private int status = 0;
    private String errorMessage = "";
    /**
     * Medication ids in document order, each followed by a comma, for example "3,7,", until
     * endDocument strips the last comma.
     */
    private String medicationIds = "";
    /**
     * The in* flags are raised by a start tag and lowered by the matching end tag, except
     * inErrors, which is never lowered; the has* flags are only ever set and are read in
     * endDocument.
     */
    private boolean inErrors = false;
    private boolean inList = false;
    private boolean inMedication = false;
    private boolean inCategory = false;
    private boolean hasList = false;
    private boolean hasMedication = false;
    private boolean hasCategory = false;
    private GlobalVars globalVars;
    private int medId;

    /**
     * Returns the medications array list
     *
     * @return ArrayList containing Medication objects
     */
    public ArrayList<Medication> getMedications() {
        return medications;
    }

    /**
     * Set the programs global variables
     *
     * @param globalVars GlobalVars
     */
    public void setGlobalVars(GlobalVars globalVars) {
        this.globalVars = globalVars;
    }

    /**
     * Returns the categories array list
     *
     * @return ArrayList containing Category objects
     */
    public ArrayList<Category> getCategories() {
        return categories;
    }

    /**
     * Returns the ListInfo object that contains information about the list being imported
     *
     * @return ListInfo object
     */
    public ListInfo getListInfo() {
        return listInfo;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several calls, so each piece is appended rather
        // than replacing the buffer.
        text.append(new String(ch, start, length));
    }

    public int getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void endDocument() {
        // A positive status at this point came from an errorcode element and is kept; only a
        // status of zero or below goes through the structural checks.
        if (status <= 0) {
            // The checks run in the order list, category, medication, so only the first missing
            // section is reported; for example, a document with a list but no category gets 900
            // even if it also has no medications.
            if (!hasList || listInfo.getListId() == -1) {
                status = 700;
            } else if (!hasCategory) {
                status = 900;
            } else if (!hasMedication) {
                status = 800;
            } else {
                // Strips one trailing comma, so "3,7," becomes "3,7" before it is stored as the
                // list string.
                if (medicationIds != null && medicationIds.length() > 0) {
                    if (medicationIds.charAt(medicationIds.length() - 1) == ',') {
                        medicationIds = medicationIds.substring(0, medicationIds.length() - 1);
                    }
                }
                listInfo.setListString(medicationIds);
                if (listInfo.getListId() == -1) {
                    status = 710;
                    listInfo.setListId(1);
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String result = "";
        try {
            // Element text is URL-decoded as UTF-8 after trimming; if the decode throws, result
            // stays empty and every empty-value default below then applies.
            result = URLDecoder.decode(text.toString().trim(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            globalVars.logException("XMLHandler", "endElement.decode(result)", ex);
        }
        // Clearing the buffer here means the next element's text starts from the end of this tag.
        text.setLength(0);

        if (localName.equals("list")) {
            if (inList) {
                inList = false;
            }
        }
        // Because inErrors is never cleared, once a positive code has been read every later end
        // tag returns at this point, so nothing after the errors section is recorded; a
        // non-numeric errorcode becomes 1000.
        if (inErrors) {
            if (localName.equalsIgnoreCase("error"))
                errorMessage = result.trim();
            if (localName.equalsIgnoreCase("errorcode")) {
                try {
                    status = Integer.valueOf(result.trim());
                } catch (NumberFormatException ex) {
                    status = 1000; //General Error
                }
            }
            if (status > 0)
                return;
        }

        // End of the document element; nothing to do here.
        if (localName.equals("aneiv")) {
        }

        // The category is added to the list when its end tag arrives; if its original name still
        // reads "NA", the current name and description are copied into the original fields.
        if (localName.equals("category")) {
            if (inCategory) {
                inCategory = false;
                if (category.getOriginalName().equals("NA")) {
                    category.setOriginalName(category.getName());
                    category.setOriginalDescription(category.getDescription());
                }
                categories.add(category);
            }
        }

        /* Once Medication ends the medication object is added to the
         * Medication Array */
        if (localName.equals("medication")) {

            // The medication takes the list id read so far, so a list id that appears later in the
            // document is not applied to it; its med id is also appended to medicationIds.
            if (inMedication) {
                inMedication = false;
                medicationIds = medicationIds + medication.getMedId() + ",";
                medication.setListId(listInfo.getListId());
                medications.add(medication);
            }
        }
        /* List information fields */
        if (inList) {
            if (qName.equalsIgnoreCase("generated_by")) {
                if (result.equals("")) result = "Unknown creator";
                listInfo.setCreatedBy(result);
            } else if (qName.equalsIgnoreCase("generated")
                    || (qName.equalsIgnoreCase("created"))) {
                if (result.equals("")) result = "0";
                listInfo.setCreated(result);
            } else if (qName.equalsIgnoreCase("list_name")
                    || qName.equalsIgnoreCase("name")) {
                if (result.equals("")) result = "Unknown";
                listInfo.setListName(result);
            } else if (qName.equalsIgnoreCase("list_id")
                    || qName.equalsIgnoreCase("id")) {
                if (result.equals("")) result = "1";
                // A non-numeric list id makes Integer.valueOf throw NumberFormatException, which
                // leaves the parse and reaches the loader's catch block.
                listInfo.setListId(Integer.valueOf(result));
            } else if (qName.equalsIgnoreCase("description"))
                listInfo.setDescription(result);
            else if (qName.equalsIgnoreCase("dbversion"))
                listInfo.setDbVersion(result);
            else if (qName.equalsIgnoreCase("generated_by_contact"))
                listInfo.setCreatedByContact(result);
        }
        /* Category fields */
        if (inCategory) {
            // An empty category id becomes 0 and an empty name becomes "Unkown", while a
            // non-numeric id throws NumberFormatException.
            if (qName.equalsIgnoreCase("id") || qName.equalsIgnoreCase("catid")) {
                if (result.equals("")) result = "0";
                category.setCatId(Integer.valueOf(result));
            } else if (qName.equalsIgnoreCase("name") || qName.equalsIgnoreCase("catname")) {
                if (result.equals("")) result = "Unkown";
                category.setName(result);
            } else if (qName.equalsIgnoreCase("original_name")) {
                // An empty original name falls back to the current name, so it copies a real value
                // only if the name tag came earlier in the document; original_description falls
                // back to the description in the same way.
                if (result.equals(""))
                    result = category.getName();
                category.setOriginalName(result);
            } else if (qName.equalsIgnoreCase("description") || qName.equalsIgnoreCase("catdescription")) {
                if (result.equals("")) result = "NA";
                category.setDescription(result);
            } else if (qName.equalsIgnoreCase("original_description")) {
                if (result.equals("")) result = category.getDescription();
                category.setOriginalDescription(result);
            }
        }
        // Each tag, or its alternative spelling, maps to one Medication setter. For the array
        // fields, the boolean is true for the original_* variants and false for the current value.
        // The weight tags pass slots 0 to 3, numeric tags go through Integer.valueOf and can
        // throw, and any unmatched tag is only logged for debugging.
        if (inMedication) {
            if (qName.equalsIgnoreCase("catid"))
                medication.setCatId(result);
            else if (qName.equalsIgnoreCase("medid")) {
                // The med id is parsed as an integer, so a non-numeric value aborts the parse, but
                // the medication stores the decoded string.
                medId = Integer.valueOf(result);
                medication.setMedId(result);
            } else if (qName.equalsIgnoreCase("medname"))
                medication.setMedName(result);
            else if (qName.equalsIgnoreCase("conc") || qName.equalsIgnoreCase("medconc"))
                medication.setMedConc(result);
            else if (qName.equalsIgnoreCase("conctype") || qName.equalsIgnoreCase("medconctype"))
                medication.setMedConcType(result);
            else if (qName.equalsIgnoreCase("min") || qName.equalsIgnoreCase("minarray"))
                medication.setArrayField(5, result, false);
            else if (qName.equalsIgnoreCase("max") || qName.equalsIgnoreCase("maxarray"))
                medication.setArrayField(6, result, false);
            else if (qName.equalsIgnoreCase("step") || qName.equalsIgnoreCase("steparray"))
                medication.setArrayField(7, result, false);
            else if (qName.equalsIgnoreCase("route") || qName.equalsIgnoreCase("medroute"))
                medication.setRoute(result);
            else if (qName.equalsIgnoreCase("type") || qName.equalsIgnoreCase("medtype"))
                medication.setMedType(Integer.valueOf(result));
            else if (qName.equalsIgnoreCase("display") || qName.equalsIgnoreCase("meddisplay"))
                medication.setDisplay(result);
            else if (qName.equalsIgnoreCase("medcomment") || qName.equalsIgnoreCase("meddescriptions"))
                medication.setDescriptionsText(result);
            else if (qName.equalsIgnoreCase("medreference") || qName.equalsIgnoreCase("medreferences"))
                medication.setReferencesText(result);
            else if (qName.equalsIgnoreCase("created") || qName.equalsIgnoreCase("medcreated"))
                medication.setCreated(result);
            else if (qName.equalsIgnoreCase("updated") || qName.equalsIgnoreCase("medupdated"))
                medication.setUpdated(result);
            else if (qName.equalsIgnoreCase("maxdose") || qName.equalsIgnoreCase("maxtotalarray"))
                medication.setArrayField(15, result, false);
            else if (qName.equalsIgnoreCase("maxdoseunit") || qName.equalsIgnoreCase("maxtotalarrayunit"))
                medication.setArrayField(16, result, false);
            else if (qName.equalsIgnoreCase("original_medname") || qName.equalsIgnoreCase("drugOriginalMedName"))
                medication.setOriginalName(result);
            else if (qName.equalsIgnoreCase("original_conc") || qName.equalsIgnoreCase("drugOriginalConc"))
                medication.setOriginalConc(result);
            else if (qName.equalsIgnoreCase("original_conctype") || qName.equalsIgnoreCase("drugOriginalConctype"))
                medication.setOriginalConcType(result);
            else if (qName.equalsIgnoreCase("original_type") || qName.equalsIgnoreCase("drugOriginaltype"))
                medication.setOriginalType(result);
            else if (qName.equalsIgnoreCase("original_min") || qName.equalsIgnoreCase("OriginalMin"))
                medication.setArrayField(5, result, true);
            else if (qName.equalsIgnoreCase("original_max") || qName.equalsIgnoreCase("OriginalMax"))
                medication.setArrayField(6, result, true);
            else if (qName.equalsIgnoreCase("original_step") || qName.equalsIgnoreCase("OriginalStep"))
                medication.setArrayField(7, result, true);
            else if (qName.equalsIgnoreCase("original_display") || qName.equalsIgnoreCase("drugOriginalDisplay"))
                medication.setOriginalDisplay(result);
            else if (qName.equalsIgnoreCase("original_maxdose") || qName.equalsIgnoreCase("drugOriginalMaxDose"))
                medication.setArrayField(15, result, true);
            else if (qName.equalsIgnoreCase("original_maxdoseunit") || qName.equalsIgnoreCase("drugOriginalMaxDoseUnit"))
                medication.setArrayField(16, result, true);
            else if (qName.equalsIgnoreCase("version_number") || qName.equalsIgnoreCase("drugVersionNumber"))
                medication.setVersionNumber(result);
            else if (qName.equalsIgnoreCase("aneiv_bolus_doses") || qName.equalsIgnoreCase("aneivBolusDrugDoses"))
                medication.setBolusDrugDoses(result);
            else if (qName.equalsIgnoreCase("emergency_category") || qName.equalsIgnoreCase("drugEmergencyCategory"))
                medication.setEmergencyCategory(result);
            else if (qName.equalsIgnoreCase("weightToUseAdult"))
                medication.setWeightType(0, Integer.valueOf(result));
            else if (qName.equalsIgnoreCase("weightToUseChildren"))
                medication.setWeightType(1, Integer.valueOf(result));
            else if (qName.equalsIgnoreCase("weightToUseInfant"))
                medication.setWeightType(2, Integer.valueOf(result));
            else if (qName.equalsIgnoreCase("weightToUsePremature"))
                medication.setWeightType(3, Integer.valueOf(result));
            else if (qName.equalsIgnoreCase("drugIsFavorite"))
                medication.setFavorite(Integer.valueOf(result));
            else if (qName.equalsIgnoreCase("drugIsInfusion"))
                medication.setInfusion(Integer.valueOf(result));
            else if (qName.equalsIgnoreCase("drugShowBolusDoses"))
                medication.setShowBolusDoses(Integer.valueOf(result));
            else if (qName.equalsIgnoreCase("userComment"))
                medication.setComment(result);
            else if (qName.equalsIgnoreCase("drugBolusDoses"))
                medication.setBolusDoses(result);
            else if (qName.equalsIgnoreCase("drugShowInList"))
                medication.setShowInList(result);
            else if (qName.equalsIgnoreCase("original_references"))
                medication.setReferenceString(result);
            else
                globalVars.logDebug("XMLHandler", "drugName = " + medication.getName()
                        + " and qName =" + qName + " and result = " + result);
        }

    }

    /* Start of docuemnt. */
    @Override
    public void startDocument() {
        // Both objects are created fresh for each document, so characters and endElement rely on
        // this having run first.
        text = new StringBuffer();
        listInfo = new ListInfo();
    }

    /* Start of XML entry. */
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {

        if (localName.equals("errors")) {
            inErrors = true;
        }
        /* Start of list XML entry */
        if (localName.equals("list")) {
            // A second list element resets medicationIds, so ids collected before it are not in
            // the final list string.
            inList = true;
            hasList = true;
            medicationIds = "";
        }
        /* Start of category XML entry */
        if (localName.equals("category")) {
            inCategory = true;
            hasCategory = true;
            // A new Category is made for each category element, and it is added to the categories
            // list only when the element closes.
            category = new Category();
        }
        /* Start of medication XML entry. Start of medication object. */
        if (localName.equals("medication")) {
            inMedication = true;
            hasMedication = true;
            // Building a Medication reads the app resources from globalVars, so setGlobalVars must
            // be called before parsing starts.
            medication = new Medication(true, globalVars.getAppResources());
        }
    }

}
