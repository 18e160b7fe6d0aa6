package com.minotor.birdsillustration;

import java.util.List;

/**
 * The file name list of the json picker: the db picker's adapter under the name the json dialog
 * uses.
 */
public class JSonFilesRecyclerViewDialogAdapter extends DBFilesRecyclerViewDialogAdapter {

    public JSonFilesRecyclerViewDialogAdapter(List<String> fileNameList, OnItemClickListener listener) {
        super(fileNameList, listener);
    }
}
