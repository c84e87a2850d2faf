// Stand-in for the platform's client view proxy: calls sent to a control on the person's screen.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
