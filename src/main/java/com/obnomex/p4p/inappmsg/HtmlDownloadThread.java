/*
 * Downloads a message's HTML page into index.html inside the message's cache directory, using the
 * message text as the URL. The download method lets callers choose between a new thread and the
 * current one. InappMessage.getHtmlUrl returns a file URL once the file exists.
 */
package com.obnomex.p4p.inappmsg;

import okhttp3.Request;
import okhttp3.Response;

import com.obnomex.util.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class HtmlDownloadThread extends Thread {

    InappMessage message;

    public HtmlDownloadThread(InappMessage message){
        this.message = message;
    }

    /**
     * With async true, the thread is started and the call returns at once. With false, run
     * executes inline, so on return the file is either complete or removed. Under the Thread
     * rules, one instance can be started only once.
     */
    public final void download(boolean async){
        if(async){
            start();
        }else{
            run();
        }
    }
    private static void copyStream(InputStream is, OutputStream os)
    {
        // The copy uses a 10 KiB buffer. Read errors end the copy with an unchecked exception.
        final int buffer_size=1024*10;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
                int count=is.read(bytes, 0, buffer_size);
                if(count==-1)
                    break;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * index.html is created before the request is made. A non-200 response or an error removes
     * the file, so getHtmlUrl will not treat it as cached.
     */
    @Override
    public final void run() {
        InputStream is = null;
        FileOutputStream fout= null;
        File dest = null;
        try{
            File destDir = message.getMessageDir();
            if(!destDir.isDirectory()){
                destDir.mkdirs();
            }
            dest = new File(destDir,"index.html");
            if(!dest.exists()){
                dest.createNewFile();
            }
            fout = new FileOutputStream(dest);


            // OkHttp's execute blocks this thread until the response arrives.
            Response response = NetUtil.getDefaultClient().newCall(new Request.Builder().url(message.getMessageText()).build()).execute();
            if(response.code() != 200){
                dest.delete();
                return;
            }
            is = response.body().byteStream();
            copyStream(is,fout);
        }catch(Throwable ex){
            if(dest != null){
                dest.delete();
            }
        }
        finally {

            try{
                is.close();
            }catch(Throwable ex){}
            try{
                fout.close();
            }catch(Throwable ex){}

        }

    }
}
