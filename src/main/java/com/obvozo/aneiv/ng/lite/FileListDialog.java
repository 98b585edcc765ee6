/*
 * Full-screen file browser that lets the user walk through directories, pick one file and hand the
 * choice back to the host activity. The caller supplies the arguments path, extension and
 * filemode, calls setCurrentDirectory for the starting folder and may add shortcuts before the
 * dialog is created. listFiles reads and orders a directory and records it as selectedDirectory,
 * showFiles turns the result into rows tagged with their File, and onClick navigates or toggles
 * the selected file. OK passes selectedDirectory, selectedFile and fileMode to the activity; a
 * long press offers sending a row's file by mail.
 */
package com.obvozo.aneiv.ng.lite;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {

    Dialog dialog;
    private LinearLayout listContainer;
    private TextView pathLabel;
    private ImageView backButton;
    private Spinner shortcutSpinner;
    private Button okButton;
    private ArrayAdapter<String> adapter;
    /**
     * Shortcut entries in the form name#path, e.g. "Downloads#/sdcard/Download"; shortcutNames
     * holds the name parts at the same positions.
     */
    private ArrayList<String> shortcutPaths = new ArrayList<String>();
    private ArrayList<String> shortcutNames = new ArrayList<String>();
    private Bundle arguments;
    private String startPath;
    private String extension;
    /**
     * When false, file rows are not shown and only directories are listed.
     */
    private boolean fileMode;
    private LayoutInflater inflater;
    private File selectedFile = null;
    /**
     * The directory last listed successfully or clicked; this is what OK reports.
     */
    private File selectedDirectory;
    /**
     * File of the row whose context menu was opened last, used by the Send item.
     */
    private File contextFile = null;
    private Resources resources;
    /**
     * Highlighted row of selectedFile, or null when no file is selected.
     */
    private View selectedView;
    /**
     * Directory shown now; it must be set before onCreateDialog, which reads it at once.
     */
    private File currentDirectory;

    /**
     * Returns directories first, then files, each group ordered by name ignoring case, e.g. Docs,
     * A.xml, b.xml; a non-empty extension keeps only files whose names end with it, and null is
     * returned when the directory cannot be listed.
     */
    private List<File> listFiles(File directory, String extension) {
        List<File> files = new ArrayList<File>();
        List<File> dirs = new ArrayList<File>();
        File fileList[] = directory.listFiles();
        // File.listFiles gives null when the path is not a readable directory.
        if (fileList != null) {
            Arrays.sort(fileList);
            for (File file : fileList) {
                if (file.isDirectory()) {
                    dirs.add(file);
                } else if (file.isFile()) {
                    Log.d("GetFileList", "GetFileList:File:Found " + file.getName());
                    if (extension.length() > 0) {
                        if (file.getName().endsWith(extension)) {
                            files.add(file);
                        }
                    } else {
                        files.add(file);
                    }
                }
            }
            // Uppercasing both names makes the order case-insensitive.
            Collections.sort(files, new Comparator<File>() {
                public int compareByName(File object1, File object2) {
                    return object1.getName().toUpperCase().compareTo(object2.getName().toUpperCase());
                }

                @Override
                public int compare(File object1, File object2) {
                    return compareByName(object1, object2);
                }
            });
            Collections.sort(dirs, new Comparator<File>() {
                public int compareByName(File object1, File object2) {
                    return object1.getName().toUpperCase().compareTo(object2.getName().toUpperCase());
                }

                @Override
                public int compare(File object1, File object2) {
                    return compareByName(object1, object2);
                }
            });
            // Files are appended after the directories to give the combined order.
            dirs.addAll(files);
            // A successful listing also updates the directory OK will report and the path label.
            selectedDirectory = directory;
            pathLabel.setText(directory.getAbsolutePath());
        } else {
            pathLabel.setText("Couldn't read directory!");
            // A null result makes showFiles show its unreadable message.
            dirs = null;
        }
        return dirs;
    }

    public void setCurrentDirectory(File currentDirectory) {
        this.currentDirectory = currentDirectory;
    }

    /**
     * Rebuilds the view from files, replacing all rows; with null the current rows stay and only a
     * message is shown.
     */
    public void showFiles(List<File> files) {
        File file;
        RelativeLayout listItem;
        TextView listItemName;
        int i = 0;

        if (files == null) {
            Toast.makeText(this.getActivity(), "Unable to read dir.", Toast.LENGTH_SHORT).show();
        } else {
            Log.d("GetFileList", "GetFileList:path:files.size()" + files.size());
            listContainer.removeAllViews();
            while (i < files.size()) {
                file = files.get(i);
                Log.d("GetFileList", "GetFileList:path:showList #" + i + "# and file.getName()=" + file.getName());
                if (file.isDirectory()) {
                    listItem = (RelativeLayout) inflater.inflate(R.layout.file_list_directory, null);
                } else {
                    listItem = (RelativeLayout) inflater.inflate(R.layout.file_list_file, null);
                }
                // In directory mode file rows are skipped; directories are always shown.
                if ((fileMode) || (!file.isFile())) {
                    // Ids come from the position in the full list, so skipped files leave gaps;
                    // e.g. three entries give rows 20000 to 20002 and names 10000 to 10002.
                    listItem.setId(20000 + i);
                    listItemName = (TextView) listItem.findViewById(R.id.name);
                    listItemName.setId(10000 + i);
                    listItemName.setTag(file);
                    listItemName.setText(file.getName());
                    listItem.setOnClickListener(this);
                    // The tag lets onClick and the context menu recover the File of the row.
                    listItem.setTag(file);
                    registerForContextMenu(listItem);
                    listContainer.addView(listItem);
                }
                i++;
            }
        }
    }

    /**
     * file must contain a '#', with the name before it and the path after it, since split("#")[1]
     * fails otherwise.
     */
    public void addShortcut(String file) {
        Log.d("GetFileList", "GetFileList:Dir:Adding shortcuts:" + file);
        Log.d("GetFileList", "GetFileList:Dir:Adding shortcuts:Name:" + file.split("#")[0]);
        Log.d("GetFileList", "GetFileList:Dir:Adding shortcuts:Path:" + file.split("#")[1]);
        shortcutPaths.add(file);
        shortcutNames.add(file.split("#")[0]);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.file_menu_open:
                break;
            case R.id.file_menu_send:
                // Builds a mail intent with the long-pressed file attached; the provider authority
                // used below is the package name plus ".fileprovider", which must match a provider
                // declared for the app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Custom XML file");
                intent.putExtra(Intent.EXTRA_TEXT, "Custom XML file");
                // The mail app reads the file through a content Uri it is allowed to read
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                        getActivity().getPackageName() + ".fileprovider", contextFile));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // If no app can handle the chooser, a failure message is shown instead.
                try {
                    getActivity().startActivity(Intent.createChooser(intent, resources.getString(R.string.feedback_send_mail_try)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this.getActivity(), resources.getString(R.string.feedback_e_mail_failure), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Other items go to the fragment's default handling.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen) {
            // A dialog's window gets the chosen context item, so it is handed on to the fragment.
            @Override
            public boolean onMenuItemSelected(int featureId, MenuItem item) {
                return featureId == Window.FEATURE_CONTEXT_MENU ? FileListDialog.this.onContextItemSelected(item)
                        : super.onMenuItemSelected(featureId, item);
            }
        };
        arguments = getArguments();
        startPath = arguments.getString("path");
        extension = arguments.getString("extension");
        fileMode = arguments.getBoolean("filemode");
        // A non-empty start path is made to end with a separator, e.g. "/sdcard" becomes
        // "/sdcard/".
        if (startPath.length() > 0) {
            if (!startPath.substring(startPath.length() - 1).equals("/")) {
                startPath += File.separator;
            }
        }
        dialog.setContentView(R.layout.file_list);
        // The window fills the screen in both directions.
        WindowManager.LayoutParams wlmp = new WindowManager.LayoutParams();
        wlmp.alpha = 0.0f;
        wlmp.copyFrom(dialog.getWindow().getAttributes());
        wlmp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlmp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.setCancelable(true);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.getWindow().setAttributes(wlmp);
        resources = getActivity().getResources();
        backButton = (ImageView) dialog.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // getParentFile is null at the root, so this call throws NullPointerException,
                    // which is turned into the message below.
                    if (currentDirectory.getParentFile().canRead()) {
                        currentDirectory = currentDirectory.getParentFile();
                        // Going up drops the file selection, since that row is no longer shown.
                        selectedFile = null;
                        selectedView = null;
                        showFiles(listFiles(currentDirectory, extension));
                    }
                } catch (NullPointerException nex) {
                    Toast.makeText(getActivity(), "No more parent directories", Toast.LENGTH_SHORT).show();
                }
            }
        });
        pathLabel = (TextView) dialog.findViewById(R.id.pathinfo);
        //shortcuts
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, shortcutNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        shortcutSpinner = (Spinner) dialog.findViewById(R.id.file_list_shortcuts);
        shortcutSpinner.setAdapter(adapter);
        shortcutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The directory is the part after '#', with a separator appended.
                currentDirectory = new File(shortcutPaths.get(position).split("#")[1] + File.separator);
                selectedFile = null;
                selectedView = null;
                if (!currentDirectory.exists()) {
                    Toast.makeText(getActivity(), "Spinner_Unable to read " + shortcutPaths.get(position).split("#")[0], Toast.LENGTH_SHORT);
                }
                Log.d("GetFileList", "GetFileList:Dir:getFileList.shortcuts_spinner.path.getPath:" + currentDirectory.getPath());
                Log.d("GetFileList", "GetFileList:Dir:getFileList.shortcuts_spinner.path.getAbsolutePath:" + currentDirectory.getAbsolutePath());
                Log.d("GetFileList", "GetFileList:Dir:getFileList.shortcuts_spinner.path.getAbsolutePath:" + currentDirectory.getAbsolutePath());
                if (currentDirectory.exists()) {
                    showFiles(listFiles(currentDirectory, extension));
                } else {
                    Toast.makeText(getActivity(), "Can't read " + shortcutPaths.get(position).split("#")[0], Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //end shortcuts
        inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listContainer = (LinearLayout) dialog.findViewById(R.id.file_list);
        // An unreadable start directory shows an error and leaves the list empty.
        if (!currentDirectory.canRead()) {
            Toast.makeText(getActivity(), "Read error!", Toast.LENGTH_SHORT).show();
        } else {
            showFiles(listFiles(currentDirectory, extension));
        }
        okButton = (Button) dialog.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (selectedFile != null) {
                    Log.d("GetFileList", "GetFileList:selectedFile = " + selectedFile.getName());
                } else {
                    Log.d("GetFileList", "GetFileList:selectedFile = NULL");
                }
                if (selectedDirectory != null) {
                    Log.d("GetFileList", "GetFileList:selectedDirectory = " + selectedDirectory.getName());
                } else {
                    Log.d("GetFileList", "GetFileList:selectedDirectory = NULL");
                }
                ((AneIVLite) getActivity()).onFileChosen(selectedDirectory, selectedFile, fileMode);
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View row) {
        File file = (File) row.getTag();
        Log.d("GetFileList", "GetFileList:Dir:getFileList.onClick.file.getAbsolutePath():" + file.getAbsolutePath());
        // Unreadable entries only show a message.
        if (file.canRead()) {
            // Opening a directory makes it both the current and the selected directory and drops
            // any file selection.
            if (file.isDirectory()) {
                currentDirectory = file;
                selectedDirectory = file;
                selectedFile = null;
                selectedView = null;
                showFiles(listFiles(file, extension));
            }
            if (file.isFile()) {
                // A file click resets the previous highlight, then highlights this row or, if it
                // was already selected, clears the selection: tapping a.xml twice leaves nothing
                // selected.
                if (selectedView != null) {
                    selectedView.setBackgroundColor(0xfff3f3f3);  //light grey
                }
                if (selectedView != row) {
                    row.setBackgroundColor(Color.GREEN);
                    selectedFile = file;
                    selectedView = row;
                } else {
                    selectedFile = null;
                    selectedView = null;
                }
                if (selectedFile != null) {
                    Log.d("GetFileList", "GetFileList:SelectedFile = " + selectedFile.getName());
                } else {
                    Log.d("GetFileList", "GetFileList:SelectedFile = nothing selected");
                }
            }
        } else {
            Toast.makeText(getActivity(), "Unable to read dir.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo menuInfo) {
        // Stores the row's File so that the Send item can attach it.
        contextFile = (File) row.getTag();
        // Item choices reach onContextItemSelected through the dialog's onMenuItemSelected
        // override.
        getActivity().getMenuInflater().inflate(R.menu.file_menu, menu);
        menu.setHeaderTitle(contextFile.getName());
    }
}
