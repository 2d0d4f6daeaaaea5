/* Stand-in for the host platform: hands out the file services (here the attachment store). */
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new LocalFileService("attach");

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
