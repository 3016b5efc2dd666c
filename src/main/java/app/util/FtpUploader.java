/*
 * Opens a password-authenticated JSch session and sends one local file over an sftp channel. Once
 * connected, the session is closed in a finally block, and connection and transfer errors are
 * thrown to the caller.
 */
package app.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.util.Properties;

/**
 * Uploads a file to a remote host over SFTP.
 */
public class FtpUploader {
    private String host;
    private int port;
    private String username;
    private String password;
    private String remotePath;

    public FtpUploader(String host, int port, String username, String password, String remotePath) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.remotePath = remotePath;
    }

    public void upload(String localPath) throws JSchException, SftpException {
            Properties config = new Properties();
            // Turns off JSch host key checking, so connect does not stop on a host that is missing
            // from known hosts.
            config.put("StrictHostKeyChecking", "no");

        Logger.debug("FTPUploader", "Session is" + "Not Connected");

        Session session = new JSch().getSession(this.username, this.host, this.port);
        session.setPassword(this.password);
        session.setConfig(config);
        // The connect call sits outside the try, so a failed connect throws before the finally
        // block and no disconnect runs.
        session.connect();
        boolean sessionIsConnected = session.isConnected();

        Logger.debug("FTPUploader", "is" + ((!sessionIsConnected ) ? "Not Connected": "Connected"));


        try {
            Channel channel = session.openChannel("sftp");
            channel.connect();

            ChannelSftp sftpClient = (ChannelSftp) channel;
            sftpClient.put(localPath, remotePath);
            // The channel is closed only on success; if put throws, the session disconnect in
            // finally ends the channel.
            sftpClient.disconnect();

            Logger.debug("FTPUploader", "File is uploaded successfully");
        } finally {
            session.disconnect();
        }

    }
}
