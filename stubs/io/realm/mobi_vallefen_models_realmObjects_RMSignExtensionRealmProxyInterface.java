/*
 * Stand-in for the accessor interface that Realm's annotation processor generates (only in
 * Android builds) for RMSignExtension: the realmGet$/realmSet$ methods that the class implements.
 */
package io.realm;

public interface mobi_vallefen_models_realmObjects_RMSignExtensionRealmProxyInterface {
    Integer realmGet$id();
    void realmSet$id(Integer id);
    Integer realmGet$type();
    void realmSet$type(Integer type);
    String realmGet$title();
    void realmSet$title(String title);
    String realmGet$desc();
    void realmSet$desc(String desc);
    String realmGet$compoundKey();
    void realmSet$compoundKey(String compoundKey);
}
