/*
 * Holds the host and target path for an upload-file call. The content comes either as an
 * InputStream or as a String, and a StopListener can optionally be attached.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.InputStream;

/**
 * Represents the request for upload file service call.
 */
public class UploadFileRequest {

    private HostInfo hostInfo;

    private String path;

    private String contents;

    private InputStream inputStream;

    private StopListener stopListener;

    public UploadFileRequest(HostInfo hostInfo, String path, InputStream inputStream) {
        // Delegates with a null StopListener, so no listener is attached.
        this(hostInfo, path, inputStream, null);
    }

    public UploadFileRequest(HostInfo hostInfo, String path, InputStream inputStream, StopListener stopListener) {
        this.hostInfo = hostInfo;
        this.path = path;
        this.inputStream = inputStream;
        this.stopListener = stopListener;
    }

    /**
     * This form sets contents and leaves inputStream null, while the stream forms leave contents
     * null. Unless a caller passes null, exactly one content source is set.
     */
    public UploadFileRequest(HostInfo hostInfo, String path, String contents, StopListener stopListener) {
        this.hostInfo = hostInfo;
        this.path = path;
        this.contents = contents;
        this.stopListener = stopListener;
    }

    public String getContents() {
        return contents;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
