/*
 * Shows a dialog that browses folders, starting at the external storage root, and builds all its
 * views in code: a path label, a list of sub-folder names, a name field and four buttons.
 * changeDirectory is the one place that moves `current` and refills `children`, the list the
 * adapter shows. Tapping a row goes down into that folder, Up goes to the parent, New folder
 * creates a folder and enters it, and Select passes `current` to the listener once isUsable
 * accepts it. onAttach reads the config before onCreateView uses it, and the listener comes from
 * newInstance or from the host context.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui.directory;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder picker for devices without the storage access framework. It lists the sub-folders of the
 * current folder; "Up" goes to the parent, "New folder" creates one (named by the config), and
 * "Select" hands the current folder to the listener.
 */
public class DirectoryChooserFragment extends DialogFragment {

    public interface OnFragmentInteractionListener {
        void onSelectDirectory(@NonNull String path);

        void onCancelChooser();
    }

    private DirectoryChooserConfig config;
    private OnFragmentInteractionListener listener;
    /**
     * The folder on display; it stays null until onCreateView's first changeDirectory succeeds,
     * and the button handlers read it.
     */
    private File current;

    private TextView pathText;
    private EditText newNameText;
    private ArrayAdapter<String> adapter;
    /**
     * The adapter is built on this exact list, so it is cleared and refilled in place rather than
     * replaced; a new list would not reach the adapter.
     */
    private final List<String> children = new ArrayList<>();

    public static DirectoryChooserFragment newInstance(DirectoryChooserConfig config, OnFragmentInteractionListener listener) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle args = new Bundle();
        args.putSerializable("config", config);
        fragment.setArguments(args);
        // Kept on the instance rather than in the arguments, so a fragment the system recreates
        // has no listener here and onAttach falls back to the host.
        fragment.listener = listener;
        return fragment;
    }

    /** The config comes from the arguments and the listener falls back to the host, so a chooser the system restores still works. */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Expects the arguments that newInstance sets, with the config stored under the same
        // "config" key.
        config = (DirectoryChooserConfig) getArguments().getSerializable("config");
        if (listener == null && context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        pathText = new TextView(getContext());
        layout.addView(pathText);

        ListView list = new ListView(getContext());
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, children);
        list.setAdapter(adapter);
        // Row positions index `children`, which holds the same sorted names the adapter shows, so
        // this builds the path of the tapped sub-folder.
        list.setOnItemClickListener((parent, view, position, id) -> changeDirectory(new File(current, children.get(position))));
        // Height 0 with weight 1 gives the list all the vertical space left after the path label,
        // the name field and the buttons.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        newNameText = new EditText(getContext());
        // With no config the field is empty and disabled, so New folder returns at once on the
        // empty name.
        newNameText.setText(config != null ? config.newDirectoryName() : "");
        newNameText.setEnabled(config != null && config.allowNewDirectoryNameModification());
        layout.addView(newNameText);

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.addView(button("Up", v -> {
            // At the file-system root getParentFile is null, so Up does nothing there.
            if (current.getParentFile() != null) {
                changeDirectory(current.getParentFile());
            }
        }));
        buttons.addView(button("New folder", v -> createDirectory()));
        buttons.addView(button("Select", v -> {
            // Select is ignored when `current` is read-only and the config does not allow
            // read-only folders, and also when there is no listener.
            if (listener != null && isUsable(current)) {
                listener.onSelectDirectory(current.getAbsolutePath());
            }
        }));
        buttons.addView(button("Cancel", v -> {
            if (listener != null) {
                listener.onCancelChooser();
            }
        }));
        layout.addView(buttons);

        // This must run after pathText and the adapter exist, because changeDirectory writes to
        // both; if the storage root is not a directory, `current` stays null.
        changeDirectory(Environment.getExternalStorageDirectory());
        return layout;
    }

    private Button button(String text, View.OnClickListener onClick) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(onClick);
        return button;
    }

    private boolean isUsable(File dir) {
        // Without a config only writable folders pass.
        return dir != null && dir.isDirectory() && (dir.canWrite() || (config != null && config.allowReadOnlyDirectory()));
    }

    private void changeDirectory(File dir) {
        // A null or non-folder target leaves the current folder, label and list unchanged.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        current = dir;
        pathText.setText(dir.getAbsolutePath());
        children.clear();
        // listFiles gives null when the folder cannot be read; the label still changes but the
        // list stays empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() && !f.isHidden()) {
                    children.add(f.getName());
                }
            }
        }
        // Arrays.sort uses String's natural, case-sensitive order, so "Zeta" comes before "alpha".
        String[] sorted = children.toArray(new String[0]);
        Arrays.sort(sorted);
        children.clear();
        children.addAll(Arrays.asList(sorted));
        // The list view re-reads `children` only after this notification.
        adapter.notifyDataSetChanged();
    }

    private void createDirectory() {
        // A name such as "  Photos " becomes "Photos"; an all-blank name is ignored.
        String name = newNameText.getText().toString().trim();
        if (name.isEmpty() || current == null) {
            return;
        }
        File dir = new File(current, name);
        // An existing name is entered without creating anything, and a plain file of that name is
        // then ignored by changeDirectory. mkdirs also creates missing parents, so "a/b" creates
        // both folders; if it fails nothing changes.
        if (dir.exists() || dir.mkdirs()) {
            changeDirectory(dir);
        }
    }
}
