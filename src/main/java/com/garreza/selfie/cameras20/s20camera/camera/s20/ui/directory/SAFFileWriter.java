package com.garreza.selfie.cameras20.s20camera.camera.s20.ui.directory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.FileNotFoundException;

/**
 * Save folders chosen through the storage access framework: opens the tree picker, turns its
 * result into a document uri, and creates files in the chosen tree.
 */
public class SAFFileWriter {

    private static SAFFileWriter instance;

    private Context context;

    private SAFFileWriter(Context context) {
        this.context = context;
    }

    /** The context given last is used, so show() can start the picker from the current activity. */
    public static synchronized SAFFileWriter getInstance(Context context) {
        if (instance == null) {
            instance = new SAFFileWriter(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    /** Opens the folder-tree picker; the result arrives in the activity's onActivityResult. */
    public void show(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The document uri of the picked tree's root (whose document id is e.g. "primary:DCIM"), or
     * null when nothing was picked.
     */
    public Uri handleResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        Uri treeUri = data.getData();
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
    }

    /** The folder behind a stored tree or document uri string. */
    public DocumentFile getAppDirectory(String path) throws FileNotFoundException {
        DocumentFile dir = DocumentFile.fromTreeUri(context, Uri.parse(path));
        if (dir == null || !dir.exists()) {
            throw new FileNotFoundException(path);
        }
        return dir;
    }

    /** Creates the file in the folder; throws when the provider refuses. */
    public DocumentFile createFile(DocumentFile directory, String name, String mimeType) throws FileNotFoundException {
        DocumentFile file = directory.createFile(mimeType, name);
        if (file == null) {
            throw new FileNotFoundException(name);
        }
        return file;
    }
}
