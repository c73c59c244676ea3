/*
 * Runs a MapReduce job through a template: a subclass fills the shared configuration and then
 * submits the job, optionally as a proxy user; the handler can also delete HDFS folders. run calls
 * fillConfigureParams before reading the configuration, so parameters set there reach submitJob.
 * inputPath, outputPath and proxyUser are set beforehand through the setters.
 */
package org.talend.dataquality.hadoop;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.log4j.Logger;

public abstract class AbsHadoopMRJobHandler extends AbsHadoopConfigured implements Tool {

    private static Logger log = Logger.getLogger(AbsHadoopMRJobHandler.class);

    protected String inputPath;

    protected String outputPath;

    protected String proxyUser;

    /**
     * A field rather than a local so the privileged action below can store the job result.
     */
    protected int runStatus = 0;

    public AbsHadoopMRJobHandler() {

    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    @Override
    public int run(String[] args) throws Exception {
        // Must come before getConfiguration so the subclass's settings land in the shared
        // configuration.
        fillConfigureParams();

        final Configuration conf = getConfiguration();

        // With a proxy user the job is submitted under that user's identity through doAs;
        // otherwise under the process's current user.
        if (proxyUser != null) {
            UserGroupInformation remoteUser = UserGroupInformation.createRemoteUser(proxyUser);

            try {
                remoteUser.doAs(new PrivilegedExceptionAction<Void>() {

                    @Override
                    public Void run() throws Exception {
                        runStatus = submitJob(conf, inputPath, outputPath);
                        return null;
                    }

                });
            } finally {
                // Closes the FileSystem instances cached for the remote user even when submission
                // throws.
                FileSystem.closeAllForUGI(remoteUser);
            }
        } else {
            runStatus = submitJob(conf, inputPath, outputPath);
        }

        return runStatus;
    }

    protected abstract void fillConfigureParams();

    protected abstract Integer submitJob(final Configuration conf, String jobInputPath,
            String jobOutputPath) throws IOException, InterruptedException, ClassNotFoundException;

    public void cleanHDFS(String[] folders) throws IOException {
        Configuration conf = getConfiguration();

        FileSystem hdfs = null;
        try {
            // newInstance gives a fresh, uncached FileSystem for the URI in fs.default.name acting
            // as proxyUser, so closing it below leaves other cached instances open.
            hdfs = FileSystem.newInstance(new URI(conf.get("fs.default.name")), conf, proxyUser);
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
            // Both checked failures are logged and rethrown as IOException to fit the method
            // signature.
            throw new IOException(e);
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
            throw new IOException(e);
        }
        Path hdfsFile = null;
        try {
            for (String folder : folders) {
                // Null entries are skipped and missing paths ignored; existing paths are deleted
                // recursively.
                if (folder != null) {
                    hdfsFile = new Path(folder);
                    if (hdfs.exists(hdfsFile)) {
                        hdfs.delete(hdfsFile, true);
                    }
                }
            }
        } finally {
            hdfs.close();
        }
    }
}
