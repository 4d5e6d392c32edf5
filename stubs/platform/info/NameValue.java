// Stand-in for the platform's name/value info type, the type such components are registered as.
package platform.info;

public interface NameValue {
    String name();

    String value();
}
