/*
 * Sends HTTP requests through HttpURLConnection and returns the response body as a string. get and
 * post send a small request, while the two upload methods stream a whole file or a byte range of
 * it as a fixed-length POST body and report progress to an IProgress listener. Each method sets
 * "Connection: close" before applying the caller's headers. Each returns "{}" when any exception
 * occurs or the status is not 200, and closes its streams and disconnects in a finally block.
 * getHttpResponse is shared by all four to read the full reply as UTF-8.
 */
package com.brivarex.android.jdxb.lib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class HttpAPI {
    /**
     * Buffer size for both upload methods; the ranged upload also uses it as the upper limit for
     * each file read.
     */
    private final static int TRANSFER_BLOCK_SIZE = 16384;
    /**
     * Connect timeout in milliseconds; get and post use twice this value (2000 ms) as their read
     * timeout.
     */
    private final static int CONNECTION_TIMEOUT=1000;
    /**
     * Read timeout used only by the two upload methods, so a reply may take up to 60 s after the
     * body is sent.
     */
    private final static int CONNECTION_READ_TIMEOUT=60000;
    /**
     * Returns the body on HTTP 200 and "{}" otherwise; exceptions are printed and swallowed, so
     * "{}" also stands for a failed connection.
     */
    public static String get(String url, HashMap<String, String> args, String defValue,IProgress listener) {
        HttpURLConnection connection = null;
        URL remoteUrl = null;
        InputStream input = null;
        String result = "{}";
        try {
            remoteUrl = new URL(url);
            connection = (HttpURLConnection) remoteUrl.openConnection();

            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(CONNECTION_TIMEOUT*2);

            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply leaves responseCode other than 200 and
            // the result stays "{}".
            connection.setInstanceFollowRedirects(false);

            // Set before the caller's headers, so an args entry with the same key replaces this
            // value.
            connection.setRequestProperty("Connection", "close");
            if (args != null) {
                for (String key : args.keySet()) {
                    connection.setRequestProperty(key, args.get(key));
                }
            }
            connection.connect();
            // getInputStream is called before getResponseCode; for a status of 400 or above
            // HttpURLConnection throws here, so that path ends in the catch and returns "{}".
            input = connection.getInputStream();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result = getHttpResponse(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Copies the stream in 1024-byte chunks until end of stream and decodes once at the end, so a
     * multibyte UTF-8 character split across chunks still decodes correctly. Every caller's reply
     * is also written to the debug log under the tag "Upload".
     */
    private static String getHttpResponse(InputStream input) throws IOException {

        byte[] buffer = new byte[1024];
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        int count = 0;
        //把数据流转成字符串
        while ((count = input.read(buffer)) != -1) {
            response.write(buffer, 0, count);
        }
        String result = new String(response.toByteArray(), StandardCharsets.UTF_8);
        Log.d("Upload",result);
        return result;

    }

    /**
     * Same flow as get but writes body as the request body; a null body throws inside the try and
     * yields "{}".
     */
    public static String post(String url, HashMap<String, String> args, String body,IProgress listener) {
        HttpURLConnection connection = null;
        URL remoteUrl = null;
        OutputStream output = null;
        InputStream input = null;

        String result = "{}";
        try {
            remoteUrl = new URL(url);
            connection = (HttpURLConnection) remoteUrl.openConnection();

            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(CONNECTION_TIMEOUT*2);

            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            // The declared length must equal the bytes written at the write below; both use
            // body.getBytes() in the default charset, so for example "é" counts as 2 bytes under
            // UTF-8.
            connection.setFixedLengthStreamingMode(body.getBytes().length);

            connection.setRequestProperty("Connection", "close");
            if (args != null) {
                for (String key : args.keySet()) {
                    connection.setRequestProperty(key, args.get(key));
                }
            }
            connection.connect();

            // The body can only be written after connect and before the response is read.
            output = connection.getOutputStream();
            output.write(body.getBytes());
            output.flush();

            input = connection.getInputStream();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result = getHttpResponse(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;

    }

    /**
     * body is a file path, not content; a missing file throws FileNotFoundException before any
     * connection opens, and the result is "{}".
     */
    public static String upload(String url, HashMap<String, String> args, String body,IProgress listener){
        HttpURLConnection connection = null;
        URL remoteUrl=null;
        File file=null;
        FileInputStream fileInputStream=null;
        OutputStream output = null;
        InputStream input=null;

        String result="{}";
        try {
            file=new File(body);
            fileInputStream = new FileInputStream(file);
            remoteUrl = new URL(url);
            connection = (HttpURLConnection) remoteUrl.openConnection();

            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(CONNECTION_READ_TIMEOUT);

            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            // The number of bytes written in the loop must match the file length taken here.
            connection.setFixedLengthStreamingMode(file.length());

            connection.setRequestProperty("Connection", "close");
            if (args!=null) {
                for(String key:args.keySet()){
                    connection.setRequestProperty(key,args.get(key));
                }
            }
            connection.connect();

            // 缓冲区
            byte[] buffer = new byte[TRANSFER_BLOCK_SIZE];

            // 转到输出流中
            output = connection.getOutputStream();
            // 循环读取，每次读缓冲区大小
            int length;
            long lastTick=System.currentTimeMillis();
            int blockSent=0;
            // Progress is throttled to at most one report per 100 ms; blockSent is cumulative
            // here, so each report gives total bytes sent so far against the file length.
            while ((length = fileInputStream.read(buffer)) != -1) {
                output.write(buffer, 0, length);
                output.flush();
                blockSent+=length;
                if( (listener!=null) && ( System.currentTimeMillis()- lastTick>100) ){
                    listener.sent(blockSent,file.length());
                    lastTick=System.currentTimeMillis();
                }

            }
            //发送尾部块
            if(( listener!=null) && (blockSent>0)){
                listener.sent(blockSent,file.length());
            }

            input = connection.getInputStream();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result=getHttpResponse(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (fileInputStream!=null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input!=null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output!=null){
                try {output.close();}catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection!=null){
                connection.disconnect();
            }
        }
        return result;

    }


    /**
     * Sends bytes oStart to oStart+oLen-1 of the file at path body, or to end of file when oLen <=
     * 0. Unlike the whole-file upload, progress reports carry bytes since the previous report, and
     * a socket timeout calls listener.sendFail().
     */
    public static String upload(String url, HashMap<String, String> args, String body, long oStart, long oLen, IProgress listener){
        HttpURLConnection connection = null;
        URL remoteUrl=null;
        File file=null;
        OutputStream output = null;
        InputStream input=null;
        RandomAccessFile fileAccess=null;

        String result="{}";
        try {
            file=new File(body);
            fileAccess=new RandomAccessFile(body,"r");
            long oEnd=oStart+oLen;
            // Example: oStart=1000, oLen=0, file of 5000 bytes gives oEnd=5000, so 4000 bytes are
            // sent.
            if(oLen<=0) {
                oEnd = file.length();
            }
            remoteUrl = new URL(url);
            connection = (HttpURLConnection) remoteUrl.openConnection();

            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(CONNECTION_READ_TIMEOUT);

            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setFixedLengthStreamingMode(oEnd-oStart);

            connection.setRequestProperty("Connection", "close");
            // The Range end is inclusive, hence oEnd-1; the example above gives "bytes=1000-4999".
            connection.setRequestProperty("Range",new StringBuilder().append("bytes=").append(oStart).append("-").append(oEnd-1).toString());
            if (args!=null) {
                for(String key:args.keySet()){
                    connection.setRequestProperty(key,args.get(key));
                }
            }
            connection.connect();

            // 缓冲区
            byte[] buffer = new byte[TRANSFER_BLOCK_SIZE];

            // 转到输出流中
            output = connection.getOutputStream();
            // 循环读取，每次读缓冲区大小
            long lastTick=System.currentTimeMillis();
            // blockSent is reset after each report, so listener.sent receives a delta; userSent
            // keeps the running total for the log.
            long blockSent=0;
            long userSent=0;
            long sendLen=oEnd-oStart;
            // Each read is capped at the bytes still owed, so nothing past oEnd is read. Example:
            // 20000 bytes to send gives reads of 16384, then 3616.
            long localLen=Math.min(sendLen,TRANSFER_BLOCK_SIZE);
            //首先seek到offsetStart
            fileAccess.seek(oStart);
            Log.d("HttpAPI.upload","[线程:" + Thread.currentThread().getId() +"] 开始文件上传，offset="+oStart+"，length="+oLen);
            while (sendLen>0){
                // A read may return fewer bytes than asked; the loop repeats until sendLen reaches
                // 0, or stops early if the file ends first.
                long length=fileAccess.read(buffer,0,(int)localLen);
                if (length==-1) break;
                output.write(buffer,0, (int) length);
                output.flush();
                blockSent+=length;
                userSent+=length;
                sendLen-=length;
                localLen=Math.min(sendLen,TRANSFER_BLOCK_SIZE);
                if( (listener!=null) && ( System.currentTimeMillis()- lastTick>100) ){
                    // The total passed is the whole file length, not the range length.
                    listener.sent(blockSent,file.length());
                    lastTick=System.currentTimeMillis();
                    blockSent=0;
                }

            }
            Log.d("HttpAPI.upload","[线程:" + Thread.currentThread().getId() +"] 文件发送完成，总字节数："+userSent);
            //发送尾部块
            if(( listener!=null) && (blockSent>0)){
                listener.sent(blockSent,file.length());
            }

            input = connection.getInputStream();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result=getHttpResponse(input);
            }
            // Reached for any status, including ones other than 200.
            Log.d("HttpAPI.upload","[线程:" + Thread.currentThread().getId() +"] 文件上传成功");
        } catch (SocketTimeoutException e){
            if(listener!=null) listener.sendFail();
        }catch (Exception e) {
            Log.d("HttpAPI.upload","[线程:" + Thread.currentThread().getId() +"] 文件上传异常"+e.toString());
            e.printStackTrace();
        }
        finally {
            // The file is closed first, then the response and request streams, then the
            // connection.
            if (fileAccess!=null) {
                try {
                    fileAccess.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (input!=null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output!=null){
                try {output.close();}catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection!=null){
                connection.disconnect();
            }
        }
        return result;

    }

}
