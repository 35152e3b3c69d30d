/*
 * Polls the USB driver in a loop while the shared run flag is set, and posts each non-empty read
 * to a handler as message 0, with the status-check value in arg1 and the received bytes in obj. It
 * waits 50 ms after each read attempt, or 100 ms while no driver exists. Any exception ends the
 * polling.
 */
package com.demo.printdemousbii;

public class ReadThread extends android.app.Activity implements Runnable {

    MainActivity mainActivity = new MainActivity();
    // 定义数据接收服务
    android.os.Handler handler = new MainActivity.MyHandler(mainActivity);

    @Override
    public void run() {
        android.os.Looper.prepare();
        // One 4096-byte buffer is reused for every read, and only its first iLen bytes are valid.
        byte[] bRead = new byte[4096];
        try {
            while (MainActivity.mBln_Run) {
                if (MainActivity.mUsbDriver != null){
                    int iLen = MainActivity.mUsbDriver.read(bRead);
                    if (iLen > 0){
                        // 发送数据接收服务
                        android.os.Message message = new android.os.Message();
                        message.what = 0;
                        message.arg1 = MainActivity.m_iStatusCheck; // 打印机切换状态
                        // Each message gets its own copy, so the next read cannot overwrite bytes
                        // the handler has not yet processed.
                        byte[] bObj = new byte[iLen];
                        System.arraycopy(bRead, 0, bObj, 0, iLen);
                        message.obj = bObj;
                        handler.sendMessage(message);
                    }
                    Thread.sleep(50);
                }else{
                    Thread.sleep(100);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Nothing else quits this thread's looper: let loop() hand out what is queued and return.
        android.os.Looper.myLooper().quitSafely();
        android.os.Looper.loop();
    }
}
