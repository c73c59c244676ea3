/*
 * Writes text or bytes to one HDFS file and runs a few file operations on the same file system:
 * scheduled deletion, move, and upload from local disk. A constructor connects, init creates the
 * target file, write calls add to it, then closeStream and closeHDFS release it. Failures are
 * logged and reported as a false return rather than thrown.
 */
package org.talend.dataquality.hadoop;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class MatchGroupHDFSWriter extends AbsHadoopConfigured {
    
    private static Logger log = Logger.getLogger(MatchGroupHDFSWriter.class);

    private FileSystem hdfs = null;

    private FSDataOutputStream out = null;

    @SuppressWarnings("deprecation")
    public MatchGroupHDFSWriter() {
        Configuration conf = AbsHadoopConfigured.getConfiguration();
        try {
            // A failure is only logged; hdfs stays null and every method that checks it returns
            // false.
            hdfs = FileSystem.get(conf);
        } catch (IOException e) {
            log.error(e);
        }

    }

    public MatchGroupHDFSWriter(String hdfsURL, String userName) {
        Configuration conf = AbsHadoopConfigured.getConfiguration();
        try {
            // Connects as userName to the file system at hdfsURL; any failure is logged and leaves
            // hdfs null.
            hdfs = FileSystem.get(new URI(hdfsURL), conf, userName);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
        }
    }

    public boolean init(String hdfsFileWithPath) {
        if (hdfs == null) {
            return Boolean.FALSE;
        }
        try {

            Path hdfsFile = new Path(hdfsFileWithPath);
            // create overwrites an existing file at this path; an IOException returns false.
            out = hdfs.create(hdfsFile);
        } catch (IOException e) {
            log.error(e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public boolean writeln(String records) {
        // Appends a newline, so writeln("a") writes "a\n".
        return write(records + "\n");
    }

    public boolean write(String records) {
        if (records == null) {
            // Null writes nothing and still reports success.
            return Boolean.TRUE;
        }
        // Encodes with the platform default charset.
        return writeBytes(records.getBytes());
    }

    public boolean writeBytes(byte[] bytes) {
        try {
            // Needs a successful init, since out starts as null; flushing after each call pushes
            // the data out per write rather than only at close.
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            log.error(e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public boolean closeStream() {
        try {
            // Requires a successful init; closing the stream also finishes the file.
            out.close();
        } catch (IOException e) {
            log.error(e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public boolean closeHDFS() {
        if (hdfs == null) {
            return Boolean.FALSE;
        }
        try {
            // The instance from FileSystem.get can be cached and shared with other callers for the
            // same URI and user, so closing it here affects them too.
            hdfs.close();
        } catch (IOException e) {
            log.error(e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public boolean deleteOnExist(String file) {
        if (hdfs == null) {
            return Boolean.FALSE;
        }
        try {
            // Only marks the path; the file system deletes it when it is closed, for example
            // through closeHDFS.
            hdfs.deleteOnExit(new Path(file));
        } catch (IOException e) {
            log.error(e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public boolean move(String from, String to) {
        if (hdfs == null) {
            return Boolean.FALSE;
        }
        // Source and destination are both on the connected file system; only an IOException leads
        // to a false return here.
        try {
            // copy with source deletion
            FileUtil.copy(hdfs, new Path(from), hdfs, new Path(to), true, getConfiguration());
        } catch (IOException e) {
            log.error(e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public boolean copyFromLocalToHDFS(File from, String to) {
        if (hdfs == null) {
            return Boolean.FALSE;
        }
        try {
            // The local source file is kept because deleteSource is false; the destination path is
            // on the connected file system.
            FileUtil.copy(from, hdfs, new Path(to), false, getConfiguration());
        } catch (IOException e) {
            log.error(e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
