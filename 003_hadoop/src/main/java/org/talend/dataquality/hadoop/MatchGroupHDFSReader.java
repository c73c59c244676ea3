/*
 * Opens one HDFS file for reading and hands out its stream, with methods to close the stream and
 * the file system. A constructor connects, init opens the path, and the caller reads from
 * getHDFSInputStream before calling closeStream and then closeHDFS.
 */
package org.talend.dataquality.hadoop;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class MatchGroupHDFSReader extends AbsHadoopConfigured {
    
    private static Logger log = Logger.getLogger(MatchGroupHDFSReader.class);

    private FSDataInputStream in = null;

    private FileSystem hdfs = null;

    @SuppressWarnings("deprecation")
    public MatchGroupHDFSReader() {
        Configuration conf = getConfiguration();
        try {
            // A connection failure is only logged, leaving hdfs null, so init and closeHDFS then
            // return false.
            hdfs = FileSystem.get(conf);
        } catch (IOException e) {
           log.error(e);
        }

    }

    public MatchGroupHDFSReader(String hdfsURL, String userName) {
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
            // If the open fails, false is returned and the previous stream value stays in place.
            Path hdfsFile = new Path(hdfsFileWithPath);
            in = hdfs.open(hdfsFile);
        } catch (IOException e) {
            log.error(e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public DataInputStream getHDFSInputStream() {
        // Null until init succeeds.
        return in;
    }

    public boolean closeStream() {
        try {
            // Requires a successful init first, since in starts as null.
            in.close();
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
            // FileSystem.get can return an instance cached and shared with other callers for the
            // same URI and user, so closing it here closes it for them too.
            hdfs.close();
        } catch (IOException e) {
            log.error(e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

}
