/* Stand-in for the host platform: how an early-warning schedule words its messages (merged or one per row). */
package kd.bos.entity.earlywarn.warnschedule;

public class WarnMessageConfig {
    private boolean mergeSendMessage;
    private String mergeContent;
    private String singleContent;

    public boolean isMergeSendMessage() {
        return mergeSendMessage;
    }

    public void setMergeSendMessage(boolean mergeSendMessage) {
        this.mergeSendMessage = mergeSendMessage;
    }

    public String getMergeContent() {
        return mergeContent;
    }

    public void setMergeContent(String mergeContent) {
        this.mergeContent = mergeContent;
    }

    public String getSingleContent() {
        return singleContent;
    }

    public void setSingleContent(String singleContent) {
        this.singleContent = singleContent;
    }
}
