// Stand-in of the host platform's API (kd.bos.*), not the host: the form service of an app (called through
// DispatchServiceHelper.invokeBOSService by its simple name).
package kd.bos.mservice.form;

public interface FormService {
}
