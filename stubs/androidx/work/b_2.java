// Stand-in for an obfuscated androidx.work type (worker parameters) named by app/work/WorkerParamsFactory: type only.
package androidx.work;

public class b_2 {
}
