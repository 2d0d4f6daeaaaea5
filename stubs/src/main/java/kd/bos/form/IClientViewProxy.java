/* Stand-in for the host platform: the link to the client page (actions sent to it, states it posted). */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    Object getViewState(String key);
}
