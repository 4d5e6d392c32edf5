// Stand-in for the ad SDK's ad listener: every callback is empty, callers override what they need.
// Nothing in the stand-ins calls these, since no ad server is reached.
package b.c.b.a.a;

public class b_2 {
    public void a() {
    }

    public void a(int errorCode) {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }
}
