/*
 * Runs a looper thread that executes posted Runnables one at a time, in the order they were
 * posted. The handler exists only after run has started, so a post made earlier is logged and
 * dropped. The ready flag and the signal object let the starting thread wait for that point.
 */
package bravimex.hub.pdf;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * MuPDF Worker thread
 */
public class MuPdfWorkerThread extends Thread {
  private Handler _handler = null;
  private boolean _ready = false;
  private Object _readySignal = null;

  public MuPdfWorkerThread(Object readySignal) {
    // The thread is started by MuPdfLibrary
    _readySignal = readySignal;
  }

  public synchronized boolean isReady() {
    return _ready;
  }

  /**
   * Message code 0 marks a Runnable carried in obj; the handler ignores any other code.
   */
  public synchronized void post(Runnable r) {
    if (_handler == null) {
      DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
    } else {
      Message msg = _handler.obtainMessage();
      msg.what = 0; // Runnable
      msg.obj = r;
      _handler.sendMessage(msg);
    }
  }

  @Override
  public void run() {
    this.setName("MuPdfWorkerThread");

    Looper.prepare();
    _handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case 0: // Runnable
            ((Runnable)msg.obj).run();
            break;
          default:
            break;
        }
      }
    };

    // Notify the job thread is ready.
    _ready = true;
    // The ready flag is set before this notify, so a waiter that wakes, or that checks before
    // waiting, sees it as true.
    synchronized (_readySignal) {
      _readySignal.notify();
    }

    Looper.loop();
  }
}
