// Stand-in for the future type of a library leftover (app/work factories): type only.
package app.concurrent;

public interface ResultFuture {
}
