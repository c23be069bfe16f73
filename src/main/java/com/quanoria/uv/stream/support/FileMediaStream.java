/*
 * Base for media streams read from a file: the file is the stream's source until release clears
 * it.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.IMediaStream;

import java.io.File;

public abstract class FileMediaStream implements IMediaStream {

    private File file = null;
    
    public FileMediaStream(File file) {
        this.file = file;
    }
    
    public Object getSource() {
        return file;
    }

    public void release() {
        file = null;        
    }

    @Override
    public String toString() {
        return getSource().toString();
    }
}
