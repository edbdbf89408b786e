package com.belrato.dangdutnewpallapa2019offline;

import android.os.AsyncTask;

/**
 * A background task that runs while the "getting track info" progress dialog shows. The screens
 * keep it so that cancelling the dialog cancels the task; a cancelled task reports nothing.
 */
public abstract class ProgressHolder<P, R> extends AsyncTask<P, Void, R> {
}
