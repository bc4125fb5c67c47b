/*
 * Shows album folders as a bottom sheet, using a FolderAdapter in a vertical RecyclerView.
 * setFolders may be called before or after the view exists: before, the values wait in fields
 * until onViewCreated builds the adapter; after, the list and name are pushed to the adapter
 * directly. Selecting a folder reports it to a hosting ActivityAlbum and dismisses the sheet.
 * Deselecting a folder asks for confirmation in a CandyDialog, then removes it from the stored
 * list and refreshes the adapter.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.LabelItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CandyDialog;
import com.jpbrothers.base.ui.BaseDialog;
import com.jpbrothers.base.ui.bottomsheet.BottomSheetFragment;

import java.util.ArrayList;

public class AlbumFolderFragment extends BottomSheetFragment {

    private RecyclerView folderList;
    private FolderAdapter adapter;
    /**
     * The same list object the caller passed in, so removals made here also change the caller's
     * list. It stays null until setFolders is called.
     */
    private ArrayList<LabelItem> folders = null;
    private String folderName;
    /**
     * Read only when the adapter is built in onViewCreated. Later changes are not forwarded to an
     * existing adapter.
     */
    private boolean selectionMode = false;
    /**
     * Kept in a field so the positive handler can dismiss the dialog it belongs to.
     */
    private CandyDialog confirmDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setFolders(ArrayList<LabelItem> folders, String folderName, boolean selectionMode) {
        this.folders = folders;
        this.folderName = folderName;
        // The adapter exists only after onViewCreated. selectionMode is assigned after this block,
        // so it never reaches an adapter that already exists.
        if (this.adapter != null) {
            this.adapter.updateFolders(this.folders, this.folderName);
        }
        this.selectionMode = selectionMode;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain lv_folder, which onViewCreated looks up.
        View root = inflater.inflate(R.layout.fragment_my, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new FolderAdapter(getActivity(), folders, folderName, selectionMode);
        adapter.setItemListener(new FolderAdapter.FolderClickListener() {
            @Override
            public void onFolderSelected(int position, LabelItem folder) {
                // Passes the folder's order and subtitle. If the host is not an ActivityAlbum
                // nothing is reported, but the sheet still closes.
                if(getActivity() instanceof ActivityAlbum) {
                    ((ActivityAlbum) getActivity()).selectFolder(folder.order, folder.getSubtitle());
                }
                dismissSheet();
            }

            @Override
            public void onFolderDeselected(int position, final LabelItem folder) {
                // With no list or adapter there is nothing to remove, so no dialog is shown.
                if (folders == null || adapter == null) {
                    return;
                }
                // Builds the prompt as HTML so the folder's subtitle appears highlighted ahead of
                // the removal text.
                Spanned newLine = Html.fromHtml("<font color='#77cdc9'>" + folder.getSubtitle() + "</font> " + getString(R.string.album_remove_directory));
                confirmDialog = new CandyDialog(getContext(), newLine, new BaseDialog.DialogResultListener() {
                    @Override
                    public void onResultPositive(BaseDialog baseDialog) {
                        // Checked again because the fields may have changed while the dialog was
                        // open.
                        if (folders == null || adapter == null) {
                            return;
                        }
                        // remove matches by equals and returns false if the folder is already
                        // gone, so the adapter refreshes only after an actual removal. The dialog
                        // is dismissed in both cases.
                        if (folders.remove(folder) && adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        confirmDialog.dismiss();
                    }

                    @Override
                    public void onResultNegative(BaseDialog baseDialog) {
                        // Cancelling only closes the dialog and leaves the list unchanged.
                        baseDialog.dismiss();
                    }
                });
                confirmDialog.show();
            }
        });
        folderList = view.findViewById(R.id.lv_folder);
        folderList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        folderList.setAdapter(adapter);
    }

    public void refresh() {
        // Does nothing before the view, and so the adapter, has been created.
        if (adapter != null) {
            adapter.clearCache();
        }
    }
}
