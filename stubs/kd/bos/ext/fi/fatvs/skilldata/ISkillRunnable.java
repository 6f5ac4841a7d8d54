// Stand-in of the host platform's API (kd.bos.*), not the host: a skill's data provider for the
// digital-employee platform.
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {
    SkillRunResult pullData(SkillRunContext skillRunContext);
}
