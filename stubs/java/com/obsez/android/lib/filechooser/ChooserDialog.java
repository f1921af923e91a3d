/*
 * Stand-in for com.obsez.android.lib.filechooser.ChooserDialog of the android-file-chooser library,
 * which no registry serves. Written from the app's call sites: a small working chooser (an
 * AlertDialog with a list) that walks folders, lists the files with the given extensions and hands
 * the chosen one to the caller's listener.
 */
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Builder-style file chooser: set it up with the with* methods, then {@link #build()} and
 * {@link #show()}. A tap on a folder (or "..") opens it; a tap on a file closes the dialog and
 * hands the file to the {@link Result}.
 */
public class ChooserDialog {
    private static final String PARENT_LABEL = "..";

    /**
     * Receives the chosen file with its absolute path.
     */
    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private final Context mContext;
    private final List<File> mEntries = new ArrayList<>();
    private final List<String> mLabels = new ArrayList<>();
    private boolean mAllowHidden;
    private String[] mSuffixes = new String[0];
    private File mCurrentDir;
    private int mTitleRes;
    private int mCancelRes;
    private Result mResult;
    private AlertDialog mDialog;
    private ArrayAdapter<String> mAdapter;
    private TextView mPathView;

    public ChooserDialog(Context context) {
        mContext = context;
    }

    /**
     * @param dirOnly     folder-only mode: the app never asks for it and the stand-in has none
     * @param allowHidden also list names starting with a dot
     * @param suffixes    extensions (without the dot, any case) of the files listed; none lists all
     */
    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, String... suffixes) {
        mAllowHidden = allowHidden;
        mSuffixes = new String[suffixes != null ? suffixes.length : 0];
        for (int i = 0; i < mSuffixes.length; i++) {
            String suffix = suffixes[i] != null ? suffixes[i].toLowerCase(Locale.ROOT) : "";
            mSuffixes[i] = suffix.startsWith(".") ? suffix : "." + suffix;
        }
        return this;
    }

    /**
     * The folder listed first; a file path starts in its folder. An empty or missing path starts
     * in the nearest existing folder above it, else in the external storage folder.
     */
    public ChooserDialog withStartFile(String startFile) {
        File start = TextUtils.isEmpty(startFile) ? null : new File(startFile);
        while (start != null && !start.isDirectory()) {
            start = start.getParentFile();
        }
        if (start == null) {
            start = Environment.getExternalStorageDirectory();
        }
        if (start == null || !start.isDirectory()) {
            start = mContext.getFilesDir();
        }
        mCurrentDir = start;
        return this;
    }

    /**
     * String resources of the title, the OK button (folder-only mode, so unused here) and the
     * cancel button.
     */
    public ChooserDialog withResources(int titleRes, int okRes, int cancelRes) {
        mTitleRes = titleRes;
        mCancelRes = cancelRes;
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        mResult = result;
        return this;
    }

    public ChooserDialog build() {
        if (mCurrentDir == null) {
            withStartFile(null);
        }
        int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        mPathView = new TextView(mContext);
        mPathView.setPadding(padding, padding / 2, padding, padding / 2);
        ListView list = new ListView(mContext);
        mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, mLabels);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> onEntryClicked(position));
        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(mPathView);
        content.addView(list);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setView(content)
                .setNegativeButton(mCancelRes != 0 ? mCancelRes : android.R.string.cancel,
                        (dialog, which) -> dialog.dismiss());
        if (mTitleRes != 0) {
            builder.setTitle(mTitleRes);
        }
        mDialog = builder.create();
        listDir(mCurrentDir);
        return this;
    }

    public ChooserDialog show() {
        if (mDialog == null) {
            build();
        }
        mDialog.show();
        return this;
    }

    private void onEntryClicked(int position) {
        if (position < 0 || position >= mEntries.size()) {
            return;
        }
        File entry = mEntries.get(position);
        if (entry.isDirectory()) {
            listDir(entry);
        } else {
            mDialog.dismiss();
            deliver(entry);
        }
    }

    private void deliver(File file) {
        if (mResult != null && file != null) {
            mResult.onChoosePath(file.getAbsolutePath(), file);
        }
    }

    private void listDir(File dir) {
        mCurrentDir = dir;
        mEntries.clear();
        mLabels.clear();

        File parent = dir.getParentFile();
        if (parent != null && parent.listFiles() != null) {
            mEntries.add(parent);
            mLabels.add(PARENT_LABEL);
        }

        File[] files = dir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        List<File> chosenFiles = new ArrayList<>();
        for (File file : files) {
            if (!mAllowHidden && file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                mEntries.add(file);
                mLabels.add(file.getName() + File.separator);
            } else if (hasListedSuffix(file)) {
                chosenFiles.add(file);
            }
        }
        for (File file : chosenFiles) {
            mEntries.add(file);
            mLabels.add(file.getName());
        }

        if (mPathView != null) {
            mPathView.setText(dir.getAbsolutePath());
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private boolean hasListedSuffix(File file) {
        if (mSuffixes.length == 0) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String suffix : mSuffixes) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
