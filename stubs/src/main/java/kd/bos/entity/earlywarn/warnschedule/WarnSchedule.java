/* Stand-in for the host platform: an early-warning schedule (its warning solution id and message config). */
package kd.bos.entity.earlywarn.warnschedule;

public class WarnSchedule {
    private final Long id;
    private final WarnMessageConfig messageConfig;

    public WarnSchedule(Long id, WarnMessageConfig messageConfig) {
        this.id = id;
        this.messageConfig = messageConfig;
    }

    public Long getId() {
        return id;
    }

    public WarnMessageConfig getMessageConfig() {
        return messageConfig;
    }
}
