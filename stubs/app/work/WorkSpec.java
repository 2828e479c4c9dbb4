// Stand-in for the work-spec type of a library leftover (app/work/WorkSpecFactory): type only.
package app.work;

public class WorkSpec {
}
