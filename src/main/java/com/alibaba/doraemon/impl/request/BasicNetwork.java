/*
 * Executes one HTTP request through an HttpStack with retries, checks the status and Content-Type,
 * and turns the body into a NetworkResponse. performRequest calls doPerformRequest repeatedly
 * until it succeeds or attempts run out. doPerformRequest adds conditional and optional Range
 * headers, runs the stack, turns failure statuses into NetworkError, and hands the entity to
 * entityToBytes. entityToBytes keeps a body of known length up to MaxContentSizeToFile in a pooled
 * memory buffer, and otherwise streams it into a CacheClient through a monitored wrapper. Each
 * attempt reports start, result, traffic and end to RequestClient, and the end report is made in a
 * finally block.
 */
package com.alibaba.doraemon.impl.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.image.memory.PoolFactory;
import com.alibaba.doraemon.image.memory.PooledByteBuffer;
import com.alibaba.doraemon.image.memory.PooledByteBufferInputStream;
import com.alibaba.doraemon.image.memory.PooledByteBufferOutputStream;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.request.RetryPolicy;
import com.alibaba.doraemon.request.UrlRewriter;
import com.alibaba.doraemon.utils.ByteArrayPool;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * http请求所使用的网路类
 * 
 */
public class BasicNetwork implements Network {
    
    /** log开关 */
    protected static final boolean DEBUG = VolleyLog.DEBUG;
    /** 处httpstack类 */
    protected final HttpStack mHttpStack;
    /** 上下文 */
    protected final Context mContext;
    
    /** Range头字段 */
    private static final String RANGE_KEY = "Range";
    
    /** Content-Type头字段 */
    private static final String CONTENT_TYPE_KEY = "Content-Type";

    
    /** 返回内容保存成文件的大小 */
    public static final int MaxContentSizeToFile = 500 * 1024;

    /**
     * @Ddescription 构造方法
     * @param httpStack 处httpstack类
     * @param context 上下文
     */
    public BasicNetwork(HttpStack httpStack, Context context) {
        this(httpStack, new ByteArrayPool(), context);
    }

    /**
     * @Ddescription 构造方法
     * @param httpStack 处httpstack类
     * @param pool 字节数组池类
     * @param context 上下文
     */
    public BasicNetwork(HttpStack httpStack, ByteArrayPool pool, Context context) {
        mHttpStack = httpStack;
        
        // Keeping the application context rather than the given one stops this object from
        // retaining a shorter-lived context such as an Activity.
        this.mContext = context.getApplicationContext();
    }
    
    public void setUrlRewriter(UrlRewriter urlRewriter) {
        // Only a HurlStack accepts a rewriter; with any other stack the call has no effect.
        if (mHttpStack instanceof HurlStack) {
            ((HurlStack) mHttpStack).setUrlRewriter(urlRewriter);
        }
    }
    
    /* (非 Javadoc) 
     * <p>Title: performRequest</p> 
     * <p>Description: </p> 
     * @param request
     * @return
     * @throws VolleyError 
     * @see com.alibaba.doraemon.impl.request.Network#performRequest(com.alibaba.doraemon.impl.request.VolleyRequest) 
     */
    @Override
    public NetworkResponse performRequest(VolleyRequest<?> request) throws VolleyError {
        NetworkResponse ret = null;
        
        RetryPolicy retryPolicy = request.getRetryPolicy();
        
        // Three attempts are made when the request has no policy; if the policy returns 0 or less
        // the loop never runs and null is returned.
        int retryCount = retryPolicy == null ? 3 : retryPolicy.getRetryCount(); // 重试次数

        for (int i = 0; i < retryCount; i++) {
            try {
                ret = doPerformRequest(request);
                break;
            } catch (VolleyError e) {
                // On the last attempt the error is rethrown. Only VolleyError is caught here, so
                // the RuntimeException for a malformed URL ends the loop at once.
                if (i >= retryCount - 1) {
                    throw e;
                } else {
                    try {
                        // Linear backoff between attempts: 500 ms after the first failure and 1000
                        // ms after the second, so three failed attempts wait 1500 ms in all.
                        Thread.sleep((i + 1) * 500);
                    } catch(InterruptedException ie) {
                        // An interrupt is logged and ends the attempts; the last error goes to the caller.
                        DoraemonLog.e("BasicNetwork", "InterruptedException:" + ie.getMessage());
                        // The interrupt flag is set again so code further up the call stack can
                        // still see the interrupt.
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                }
            }
        }

        return ret;
    }
    
    /**
     * 设置Range头字段
     * @param request 请求的对象
     * @param headers 头字段map
     */
    private void setRangeHeader(VolleyRequest request, Map<String, String> headers) {
        // The resume offset is the length of the body already cached for this request. The
        // request's own cache client is used, or the default one if it has none.
        long fileLen = 0;

        CacheClient cacheClient = request.getCacheClient();
        if (null == cacheClient) {
            cacheClient = CacheClientManager.getInstance().getDefaultCacheClient();
        }
        
        if (null != cacheClient) {
            Response existResponse = cacheClient.onReadData(request.getRequest());
            if (existResponse != null) {
                fileLen = existResponse.getResponseBody().length();
            }
        }

        if (fileLen > 0) {
            // Example: with 2048 bytes cached the header becomes "bytes=2048-". With nothing
            // cached, no Range header is sent, so the server returns the whole body.
            headers.put(RANGE_KEY, "bytes=" + fileLen + "-");
        }
    }

    /**
     * http请求前，网络请求的处理
     * <p>Title: doPerformRequest</p>
     * <p>Description: </p>
     * @param request 请求对象
     * @return
     * 		 NetworkResponse 网络请求响应对象
     */
    private NetworkResponse doPerformRequest(VolleyRequest<?> request) throws VolleyError {
        long reqSize = 0, recSize = 0;

        // The start time recorded next is the base for every duration reported to RequestClient in
        // this method.
        RequestClient.notifyRequestStart(request.getUrl(), (String)request.getTag());
        request.setStartTime(System.currentTimeMillis());

        HttpResponse httpResponse = null;
        Content responseContents = null;

        // The same map is read again in finally to count the size of the request headers.
        Map<String, String> headers = new HashMap<String, String>();
        try {
            // Check the cache entry.  Add the headers to the request.
            addCacheHeaders(headers, request.getCacheEntry());
            
            // The Range header goes into the same map as the cache headers, after them, and both
            // reach the stack together.
            if (request.isSurpportRange()) {
                setRangeHeader(request, headers); 
            }

            // 执行请求
            httpResponse = mHttpStack.performRequest(request, headers);
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            Map<String, String> responseHeaders;
            // client is @{use authentication}?
            if (statusCode == 401) {
                RequestClient.notifyResultFailed(statusCode, (int)(System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String)request.getTag(), Content.ERROR_MSG_AUTHENTICATION_FAILED);
                throw new NetworkError(new NetworkResponse(statusCode, false, null, Content.ERROR_AUTHENTICATION_FAILED, null));
            } else if ((statusCode < 200 || statusCode > 299) && statusCode != HttpStatus.SC_NOT_MODIFIED
                    && statusCode != HttpStatus.SC_MOVED_PERMANENTLY && statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
                //404:no exist ;500:server error etc ...
            	RequestClient.notifyResultFailed(statusCode, (int)(System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String)request.getTag(), Content.ERROR_MSG_IO_EXCEPTION);
                // A NetworkError carrying the status code is thrown directly, so the IOException
                // handler below does not report this failure a second time.
                throw new NetworkError(new NetworkResponse(statusCode, false, null, Content.ERROR_IO_EXCEPTION, null));
            }
            
            // Header names become map keys as sent; if a name repeats, the last value wins.
            // Lookups below are case-sensitive.
            responseHeaders = convertHeaders(httpResponse.getAllHeaders());
            
            String reqContentType = UrlUtil.getMimeType(request.getUrl()).toLowerCase();
            String respContentType = responseHeaders.get(CONTENT_TYPE_KEY);
            
            // The check runs only when both types are known. A response with no Content-Type, or a
            // URL with no guessable type, skips it.
            if (TextUtils.isEmpty(respContentType) == false && TextUtils.isEmpty(reqContentType) == false) {
                // 都转成小写，进少规避Content-Type大小写不一致的情况
                respContentType = respContentType.toLowerCase();
                // 请求与响应的Content-Type主类型不相等，如请求为text/html,响应为audio/mpeg都判为不相等，
                // 但请求text/html 响应 text/xml 仍判相等, 只判主类型。就是/前面相同，后面的不用关注
                respContentType = respContentType.substring(0, respContentType.indexOf('/'));
                // Example: request "text/html" and response "text/xml; charset=utf-8" both reduce
                // to "text" and pass. An "audio/mpeg" response to a "text/html" request fails.
                reqContentType = reqContentType.substring(0, reqContentType.indexOf('/'));
                if (reqContentType.equals(respContentType) == false) {
                    // On a mismatch, range support is turned off and the cached partial data is
                    // removed, so the next attempt starts from byte 0. The failure is reported as
                    // 503, but the thrown response carries the real status code.
                    request.setSurpportRange(false);
                    // 清除之前的缓存文件
                    CacheClient cacheClient = request.getCacheClient();
                    if (null == cacheClient) {
                        cacheClient = CacheClientManager.getInstance().getDefaultCacheClient();
                    }
                    if (null != cacheClient) {
                        cacheClient.onRemoveData(request.getRequest());
                    }
                    
                    RequestClient.notifyResultFailed(503,(int)(System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String)request.getTag(), Content.ERROR_MSG_CONTENT_TYPE);
                    throw new NetworkError(new NetworkResponse(statusCode, false, null, Content.ERROR_CONTENT_TYPE, responseHeaders));
                }
            }
            
            // A 304 is valid only when the request sent a cache entry. Without one there is
            // nothing to reuse, so it is treated as an error.
            if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
                Cache.Entry entry = request.getCacheEntry();
                if (entry == null) {
                	RequestClient.notifyResultFailed(statusCode,(int)(System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String)request.getTag(), Content.ERROR_MSG_NOT_MODIFIED);
                    throw new NetworkError(new NetworkResponse(statusCode, false, null, Content.ERROR_NOT_MODIFIED, responseHeaders));
                }
                request.finish("not-modified");
                // The not-modified flag is true and the data is null; the caller must serve the
                // body from its cache entry.
                return new NetworkResponse(HttpStatus.SC_NOT_MODIFIED, true, null, 0, responseHeaders);
            }
            
            if(statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {  
                 // The redirect target is only recorded on the request. The body of the 301 or 302
                 // response is still read below.
                 String newUrl = responseHeaders.get("Location");  
                 request.setRedirectUrl(newUrl);
            }

            // hentity is not null
            if (httpResponse.getEntity() != null) {
                responseContents = entityToBytes(httpResponse, request, responseHeaders);
            } else {
                // A response without an entity is a failure. It is reported with code 0, and the
                // NetworkError is thrown, so performRequest may retry.
                RequestClient.notifyResultFailed(0, (int)(System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String)request.getTag(), Content.ERROR_MSG_GET_CONTENT);
                responseContents = new Content();
                
                responseContents.isSuccess = false;
                responseContents.errorCode = Content.ERROR_GET_CONTENT;

                throw new NetworkError(new NetworkResponse(statusCode, false, null, Content.ERROR_GET_CONTENT, responseHeaders));
            }
            
            if (responseContents.isSuccess == true) {
				// Success is reported with downloadSize, which on the in-memory path also includes
				// the size of the response headers serialized as JSON.
				RequestClient.notifyResultSuccess(responseContents.downloadSize,(int)(System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String)request.getTag());
            }
            
            // Failures found while reading the body (cancel, Content-Range mismatch, save failure)
            // come back here as a response with success false and an error code. They are not
            // thrown, so they are not retried.
            return new NetworkResponse(statusCode, responseContents.isSuccess, responseContents.byteBuffer, responseContents.errorCode, responseHeaders);
        } catch (SocketTimeoutException e) {
        	// Timeouts are reported as 408 and wrapped in VolleyError, so performRequest retries
        	// them.
        	RequestClient.notifyResultFailed(408,(int)(System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String)request.getTag(), "Request time out exception!");
            throw new VolleyError(e);
        } catch (ConnectTimeoutException e) {
        	RequestClient.notifyResultFailed(408,(int)(System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String)request.getTag(), "Request time out exception!");
            throw new VolleyError(e);
        } catch (MalformedURLException e) {
        	// A malformed URL is reported as 400 and then rethrown as a RuntimeException, which no
        	// retry can fix.
        	RequestClient.notifyResultFailed(400,(int)(System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String)request.getTag(), "MalformedURLException");
            throw new RuntimeException("Bad URL " + request.getUrl(), e);
        } catch (IOException e) {
            // If a status line was received, the IOException happened while the body was being
            // read, and its status is kept. Otherwise no connection was made, and
            // NoConnectionError is thrown.
            if (httpResponse != null) {
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                RequestClient.notifyResultFailed(statusCode,(int)(System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String)request.getTag(), Content.ERROR_MSG_IO_EXCEPTION);
                throw new NetworkError(new NetworkResponse(statusCode, false, null, Content.ERROR_IO_EXCEPTION, null));
            } else {
            	RequestClient.notifyResultFailed(0,(int)(System.currentTimeMillis() - request.getStartTime()), request.getUrl(), (String)request.getTag(), Content.ERROR_MSG_IO_EXCEPTION);
                throw new NoConnectionError(e);
            }
        } finally {
            // Received traffic is counted only when body reading produced a Content. A failure
            // before that adds nothing.
            if (httpResponse != null) {
                if (responseContents != null) {
                    recSize += responseContents.downloadSize;
                }
            }
            
            //request header
            reqSize += calculateRequestTrafficLength(request);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                String key = h.getKey();
                String value = h.getValue();
                reqSize += (key.length() + value.length());
            }
            
            // Traffic is reported only when something was counted. RequestClient gets no
            // zero-sized report.
            if (reqSize > 0 || recSize > 0) {
            	RequestClient.notifyTrafficState(reqSize, recSize,request.getUrl(),(String)request.getTag());
            }

            // Runs on every path, including thrown errors, so each notifyRequestStart is matched
            // by an end.
            RequestClient.notifyRequestEnd(request.getUrl(),(String)request.getTag());
        }
    }
    
    /**
     * 根据缓存对象添加缓存相关的请求头
     * <p>Title: addCacheHeaders</p>
     * <p>Description: </p>
     * @param headers 头部信息
     * @param entry 缓存对象
     */
    private void addCacheHeaders(Map<String, String> headers, Cache.Entry entry) {
        // A null entry adds no headers. The ETag becomes If-None-Match, and a positive serverDate
        // becomes an HTTP-formatted If-Modified-Since, so the server can answer 304.
        if (entry != null) {
            if (entry.etag != null) {
                headers.put("If-None-Match", entry.etag);
            }

            if (entry.serverDate > 0) {
                Date refTime = new Date(entry.serverDate);
                headers.put("If-Modified-Since", DateUtils.formatDate(refTime));
            }
        }
    }

    
    /**
     * Holds the result of entityToBytes. isSuccess and errorCode describe the outcome, and
     * downloadSize counts received bytes for traffic reporting.
     */
    public static class Content {
        public static final int NO_ERROR = 0;  //没有错误
        public static final int ERROR_SAVE_DATA = 1;  //保存数据失败
        public static final int ERROR_GET_CONTENT = 2;  //error获取请求内容
        public static final int ERROR_IS_CANCEL  = 3;  //网络请求被取消
        public static final int ERROR_IO_EXCEPTION = 4;  //发生IO异常
        public static final int ERROR_NOT_MODIFIED = 5;  //页面未更新
        public static final int ERROR_CONTENT_RANGE = 6;  //返回的Content-Range头无效
        public static final int ERROR_AUTHENTICATION_FAILED = 7;  //需要认证，并且认证失败了
        public static final int ERROR_CONTENT_TYPE = 8; //返回的Content-Type头与请求的类型不一致，如请求为text/html,响应为audio/mpeg,这种为异常
        
        public static final String ERROR_MSG_SAVE_DATA = "request save data error!";  //保存数据失败
        public static final String ERROR_MSG_GET_CONTENT = "request get content error !";  //error获取请求内容
        public static final String ERROR_MSG_IO_EXCEPTION = "request io exception";  //发生IO异常
        public static final String ERROR_MSG_NOT_MODIFIED = "request not modified";  //页面未更新
        public static final String ERROR_MSG_IS_CANCEL  = "request is cancel";  //网络请求被取消
        public static final String ERROR_MSG_CONTENT_RANGE = "Content-Range Header is invalid";  //返回的Content-Range头无效
        public static final String ERROR_MSG_AUTHENTICATION_FAILED = "Authentication failed";  //需要认证，并且认证失败了
        public static final String ERROR_MSG_CONTENT_TYPE = "response get error content type!"; //返回的Content-Type头与请求的类型不一致，如请求为text/html,响应为audio/mpeg,这种为异常
        
        boolean isSuccess;
        /**
         * Set only on the in-memory path. It is null when the body was streamed into the cache
         * client, or after a cancel.
         */
        PooledByteBuffer byteBuffer; //如果大于512000字节，就将缓存写入文件
        int downloadSize;
        int errorCode;
    }


    private void byteBufferToStream() {

    }

    /**
     * 返回包含http头部信息的map
     * @param headers 存储头部信息的数据
     * @return
     * 		包含http头部的Map
     */
    private static Map<String, String> convertHeaders(Header[] headers) {
        // Builds a new map each call. The caller may add keys to it, as entityToBytes does with
        // content-length.
        Map<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < headers.length; i++) {
            result.put(headers[i].getName(), headers[i].getValue());
        }
        return result;
    }

    /**
     * http请求后，读http请求返回的信息，保存到PooledByteBuffer中
     * <p>Title: entityToBytes</p>
     * <p>Description: </p>
     * @param httpResponse http返回的数据对象
     * @param request 请求对象
     * @param responseHeaders 头部信息数据
     * @return
     * 		保存Http请求返回到PooledByteBuffer对象【Content】
     * @throws IOException
     * @throws ServerError
     */
    private Content entityToBytes(HttpResponse httpResponse, VolleyRequest<?> request, Map<String, String> responseHeaders)
                throws IOException, ServerError {
        // Starts unsuccessful with no error code, so only the paths below decide the outcome.
        Content ret = new Content();
        ret.isSuccess = false;
        ret.errorCode = Content.NO_ERROR;
        String strResponseHeader = CommonUtils.map2JSONString(responseHeaders);
        // The received-byte count starts with the size of the response headers as JSON, so header
        // traffic is counted too.
        ret.downloadSize = strResponseHeader.getBytes().length;
        ret.byteBuffer = null;

        long haveDownLen = 0;
        HttpEntity entity = httpResponse.getEntity();
        // Negative when the server gives no length. That sends the body down the streaming path
        // below.
        long contentLen = entity.getContentLength();
        
        CacheClient cacheClient;
        // For a cacheable request, the length of existing cached data is the resume offset.
        // Otherwise the temporary cache client is used and the offset stays 0.
        if (request.shouldCache()) {
            cacheClient = request.getCacheClient();
            if (null == cacheClient) {
                cacheClient = CacheClientManager.getInstance().getDefaultCacheClient();
            }
            Response existResponse = cacheClient.onReadData(request.getRequest());
            if (existResponse != null) {
                haveDownLen = existResponse.getResponseBody().length();
            }
        } else {
            cacheClient = CacheClientManager.getInstance().getTmpCacheClient();
        }
        
        boolean isSupportRange = HttpUtils.isSupportRange(httpResponse);
        if (isSupportRange && contentLen > 0) {
            // With range support, the total length is the remaining bytes plus those already
            // cached. Example: 3000 cached and 7000 returned gives 10000, so the expected range is
            // "bytes 3000-9999".
            contentLen += haveDownLen;
            
            // 断点续传时，校验返回的Content-Range头与已下载的长度是否一致
            String realRangeValue = HttpUtils.getHeader(httpResponse, "Content-Range");
            if (!TextUtils.isEmpty(realRangeValue)) {
                String assumeRangeValue = "bytes " + haveDownLen + "-" + (contentLen - 1);
                // The check is a substring match, so a real value of "bytes 3000-9999/10000"
                // passes. Any other offset returns ERROR_CONTENT_RANGE without reading the body.
                if (-1 == TextUtils.indexOf(realRangeValue, assumeRangeValue) ) {
                    ret.isSuccess = false;
                    ret.errorCode = Content.ERROR_CONTENT_RANGE;
                    
                    DoraemonLog.e("BasicNetwork", "The Content-Range Header is invalid Assume[" + assumeRangeValue + "] vs Real[" + realRangeValue + "], please remove the download file .");
                    
                    return ret;
                }
            }
            
            // The full resource length is stored under a lowercase key before the headers are
            // saved with the data. The map is case-sensitive, so a server "Content-Length" entry
            // stays beside it.
            responseHeaders.put("content-length", ""+contentLen);
        } else {
            isSupportRange = false;
            
            // Without usable range support the body is the complete resource, so the offset is
            // reset and progress counts from zero.
            haveDownLen = 0;
        }
        
        PooledByteBufferOutputStream byteOutStream = null;
        PooledByteBufferInputStream byteInStream = null;
        InputStreamWrapper inWrapper = null;
        InputStream in = null;
        byte[] buf = null;
        // In memory only when the length is known and at most 512000 bytes. In the range case
        // contentLen is the full size, so a small remainder of a large file still goes to the
        // cache client.
        if (0 < contentLen && contentLen <= MaxContentSizeToFile) {
            // 当返回内容长度已知并且其长度在指定范围内时，在内存中完成流的生成与其他相关处理

            try {
                // The buffer is sized by the entity's own length, which is the bytes in this
                // response, not the adjusted total.
                byteOutStream = PoolFactory.getInstance().getPooledByteBufferFactory().newOutputStream((int)entity.getContentLength());
                in = entity.getContent();
                if (in == null) {
                    throw new ServerError();
                }

                // A 1024-byte read buffer is borrowed from the pool and returned in finally on
                // every exit.
                buf = ByteArrayPool.getBuf(1024);
                // Progress here counts only bytes read from this response, against the total in
                // contentLen.
                haveDownLen = 0;
                int count = -1;
                while ((count = in.read(buf)) != -1) {
                    byteOutStream.write(buf, 0, count);
                    
                    ret.downloadSize += count;
                    haveDownLen += count;
                    request.deliverProgress(contentLen, haveDownLen);
                    // Cancellation is checked after each chunk. Returning from inside try still
                    // runs finally, which consumes the entity and releases the streams.
                    if (request.isCanceled()) {
                        ret.isSuccess = false;
                        
                        if (ret.byteBuffer != null) {
                            ret.byteBuffer.close();
                        }
                        ret.byteBuffer = null;
                        
                        ret.errorCode = Content.ERROR_IS_CANCEL;
                        return ret;
                    }
                }

                ret.isSuccess = true;
                // The caller gets one buffer, and a second from toByteBuffer feeds the cache save.
                // finally closes that second one through closeByteBuffer, while ret keeps its own.
                ret.byteBuffer = byteOutStream.toByteBuffer();
                byteInStream = new PooledByteBufferInputStream(byteOutStream.toByteBuffer());
                cacheClient.onSaveData(request.getRequest(), byteInStream, ret.byteBuffer.size(), CommonUtils.map2JSONString(responseHeaders).getBytes());
            }  finally {
                try {
                    // Consuming the entity releases the connection. A failure here is only logged,
                    // so it cannot hide the result.
                    entity.consumeContent();
                } catch (IOException e) {
                    VolleyLog.e("Error occured when calling consumingContent");
                }
                ByteArrayPool.returnBuf(buf);
                if (byteOutStream != null) {
                    byteOutStream.close();
                }
                if (byteInStream != null) {
                    byteInStream.closeByteBuffer();
                }
                // A cancel that arrives during the cache save still drops the buffer, so a
                // cancelled request never returns data.
                if (request.isCanceled()) {
                    if (ret.byteBuffer != null) {
                        ret.byteBuffer.close();
                    }
                    ret.byteBuffer = null;
                }
            }
        } else {
            // 返回内容没有长度信息或者超过指定大小，直接保存到文件中

            try {
                in = entity.getContent();
                // Here the length is unknown, or larger than the memory limit, or the total of a
                // resumed download. A missing stream is reported as ERROR_GET_CONTENT instead of
                // thrown.
                if (in == null) {
                    ret.isSuccess = false;
                    ret.errorCode = Content.ERROR_GET_CONTENT;
                    return ret;
                }
                
                inWrapper = new InputStreamWrapper(in, request);
                // The monitor starts at the resume offset, so progress for a resumed download
                // continues from the bytes already cached.
                InputStreamMonitorImpl monitorImpl = new InputStreamMonitorImpl(haveDownLen, contentLen, request);
                inWrapper.setMonitor(monitorImpl);
                
                // The cache client reads the wrapped stream to its end. Its return value alone
                // decides success on this path.
                ret.isSuccess = cacheClient.onSaveData(request.getRequest(), inWrapper, contentLen, CommonUtils.map2JSONString(responseHeaders).getBytes());
                // This replaces the header-size count set earlier with the body bytes the monitor
                // saw.
                ret.downloadSize = monitorImpl.getDownloadSize();
                if (!ret.isSuccess) {
                    ret.errorCode = Content.ERROR_SAVE_DATA;
                    // Without range support a failed save leaves unusable partial data, so it is
                    // removed. With range support it is kept for the next resume.
                    if (!isSupportRange) {
                        cacheClient.onRemoveData(request.getRequest());
                    }
                }
            } finally {
                // This is not guarded, so an IOException here reaches doPerformRequest's
                // IOException handler.
                entity.consumeContent();

                if (inWrapper != null) {
                    inWrapper.close();
                }
            }
        }

        return ret;
    }
    
    /**
     * Estimates the request body size: the Content-Length request header if present, otherwise the
     * POST body, then plus getBody and the URL query bytes. A failure in any step is only printed,
     * and counting continues.
     */
    private final long calculateRequestTrafficLength(VolleyRequest<?> rq) {
        long ret = 0;

        String strContentLen = null;
        try {
            strContentLen = rq.getHeaders().get("Content-Length");
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(strContentLen)) {
            // 如果有Content-Length请求头，则以此为准
            try {
                // An unparsable value leaves the count at 0 and falls through to the additions
                // below.
                ret = Long.parseLong(strContentLen);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (1 == rq.getMethod()) {
            // POST方式的请求，其请求的具体内容不是放在头里，而是作为一个body子项放在请求中
            try {
                byte[] body = rq.getPostBody();
                if (null != body) {
                    ret = (long) body.length;
                }
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }
        }

        // 加上请求体的字节长度
        byte[] dataBuf = null;
        try {
            dataBuf = rq.getBody();
            if (dataBuf != null) {
                ret += (long) dataBuf.length;
            }
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }

        // uri 中的query部分也计入请求流量
        Uri uri = Uri.parse(rq.getUrl());
        if (null != uri) {
            String strQuery = uri.getQuery();
            if (null != strQuery && 0 < strQuery.length()) {
                byte[] bufQuery = strQuery.getBytes();
                if (null != bufQuery) {
                    ret += (long) bufQuery.length;
                }
            }
        }

        return ret;
    }

    /**
     * 用于监控输入流数据的读取情况
     */
    public static class InputStreamMonitorImpl implements InputStreamWrapper.InputStreamMonitor {
        
        /**
         * Running byte offset, starting at the bytes already cached, so it tracks position in the
         * whole resource.
         */
        private long mReadCount;
        
        /**
         * Expected total for progress. It is negative when the length is unknown, and then no
         * progress is delivered.
         */
        private long mTotalCount;
        
        /**
         * Bytes read from this response only. entityToBytes uses it as the received size.
         */
        private int mDownloadSize;
        
        private VolleyRequest<?> mRequest;
        
        /**
         * 
         * Description:构造方法，初始化基本数据
         * @param readCount 读取字节
         * @param totalCount 需要读取的全部字节
         * @param request http请求
         */
        InputStreamMonitorImpl(long readCount, long totalCount, VolleyRequest<?> request) {
            mReadCount = readCount;
            mTotalCount = totalCount;
            mDownloadSize = 0;
            
            mRequest = request;
        }

        /* (非 Javadoc) 
         * <p>Title: onReadCount</p> 
         * <p>Description: 监控读取的字节，并通知progress监听器回调</p> 
         * @param readCount 读取到的字节数
         * @see com.alibaba.doraemon.impl.request.InputStreamWrapper.InputStreamMonitor#onReadCount(int) 
         */
        @Override
        public void onReadCount(int readCount) {
            // Zero and negative counts, such as the -1 at end of stream, change nothing.
            if (0 < readCount) {
                mDownloadSize += readCount;
                mReadCount += readCount;
                // Example: total 10000, offset 3000, a read of 1024 delivers (10000, 4024).
                // Progress beyond the total is never delivered.
                if (mReadCount <= mTotalCount) {
                    mRequest.deliverProgress(mTotalCount, mReadCount);
                }
            }
        }
        
        /**
         * 获取下载尺寸
         * @return
         */
        public int getDownloadSize() {
            // Read by entityToBytes after the cache client has consumed the stream.
            return mDownloadSize;
        }
        
    }

}
