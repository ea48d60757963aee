/*
 * Manages the sticker packs stored on the phone. showPacks reloads the packs from StickerPackDao
 * into a list kept in step with the adapter's names, so a tapped row's position selects its pack.
 * Adding fetches a pack by the typed id through StickerPacksRequest, saves it, passes it to
 * ImEventDispatcher and reloads. Removing asks for confirmation first, then deletes the pack from
 * the store, passes its id to the dispatcher and reloads.
 */
package com.calnelin.peipei.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.calnelin.peipei.R;
import com.calnelin.peipei.activity.base.BaseActivity;
import com.calnelin.peipei.api.StickerPacksRequest;
import com.calnelin.peipei.db.dao.StickerPackDao;
import com.calnelin.peipei.helper.toast.ToastHelper;
import com.calnelin.peipei.manager.ImEventDispatcher;
import com.calnelin.peipei.model.StickerPacks;

import java.util.ArrayList;
import java.util.List;

/**
 * This user's sticker packs: a tap offers to remove one, and a pack is added by its id. Both are
 * stored and told to an open chat.
 */
public class StickerStoreActivity extends BaseActivity {
    /**
     * Same order as the adapter rows; showPacks rebuilds both together.
     */
    private final List<StickerPacks> packs = new ArrayList<>();
    /**
     * Holds names only; the packs list supplies the matching objects.
     */
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sticker_store);
        setContentView(R.layout.activity_sticker_store);
        ListView list = (ListView) findViewById(R.id.pack_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirmRemove(packs.get(position));
            }
        });
        final EditText packId = (EditText) findViewById(R.id.pack_id);
        findViewById(R.id.add_pack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // trim allows surrounding spaces. Empty text, non-numeric text or a number
                    // outside int range shows the hint toast and sends no request.
                    addPack(Integer.parseInt(packId.getText().toString().trim()));
                } catch (NumberFormatException e) {
                    ToastHelper.show(R.string.sticker_pack_id_hint);
                }
            }
        });
        showPacks();
    }

    /**
     * Reloads everything from the database instead of patching the list, so after an add or remove
     * the rows match what is stored.
     */
    private void showPacks() {
        packs.clear();
        // Cleared first so a reload never duplicates rows.
        packs.addAll(StickerPackDao.queryAll());
        adapter.clear();
        for (StickerPacks pack : packs) {
            adapter.add(pack.name);
        }
    }

    private void addPack(int id) {
        new StickerPacksRequest() {
            @Override
            public void onSuccess(StickerPacks pack) {
                // Saved before showPacks runs, so the reload already finds the new pack.
                StickerPackDao.save(pack);
                ImEventDispatcher.getInstance().addStickerPack(pack);
                showPacks();
            }

            @Override
            public void onError(String description) {
                // A failed request changes nothing stored; only the error text is shown.
                ToastHelper.show(description);
            }
        }.addStickerPack(id);
    }

    private void confirmRemove(final StickerPacks pack) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.remove_sticker_pack, pack.name))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deleted from the store first so the reload no longer lists it; the
                        // dispatcher receives only the id.
                        StickerPackDao.delete(pack.id);
                        ImEventDispatcher.getInstance().removeStickerPack(pack.id);
                        showPacks();
                    }
                })
                .show();
    }
}
