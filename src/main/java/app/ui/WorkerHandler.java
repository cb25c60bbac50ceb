/*
 * Handler for the worker thread that ignores messages, so only posted Runnables do work.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;

/**
 * 処理用スレッドのHandler。
 */
public final class WorkerHandler extends Handler
{
    @Override
    public final void handleMessage(Message msg)
    {
        // 処理なし
    }
}
