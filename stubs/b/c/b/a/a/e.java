// Stand-in for the ad SDK's banner size: only the one size AdController uses (e.m) exists,
// and it carries no dimensions because no ad is ever drawn.
package b.c.b.a.a;

public final class e {
    public static final e m = new e();

    private e() {
    }
}
