/*
 * Realm model attaching a title and desc to an id and type pair, with a string primary key that
 * setCompoundKey builds from that pair.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.mobi_vallefen_models_realmObjects_RMSignExtensionRealmProxyInterface;

public class RMSignExtension extends RealmObject
        implements mobi_vallefen_models_realmObjects_RMSignExtensionRealmProxyInterface {
    @Index public Integer id;
    @Index public Integer type;
    public String title;
    public String desc;
    /**
     * Primary key that is not updated when id or type change, so setCompoundKey must run after
     * both are set and before the object is stored.
     */
    @PrimaryKey public String compoundKey;

    public RMSignExtension(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$id(0);
        this.realmSet$type(0);
        this.realmSet$title(null);
        this.realmSet$desc(null);
        // Stays at this default until setCompoundKey is called, so two objects that were never
        // keyed share the same key.
        this.realmSet$compoundKey("");
    }

    /**
     * Joins id and type with one space, so id 12 and type 3 give "12 3". A null id gives "null 3"
     * through string concatenation.
     */
    public void setCompoundKey(){
        realmSet$compoundKey(realmGet$id()+" "+realmGet$type());
    }

    @Override
    public Integer realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(Integer id) {
        this.id = id;
    }

    @Override
    public Integer realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$type(Integer type) {
        this.type = type;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public String realmGet$desc() {
        return desc;
    }

    @Override
    public void realmSet$desc(String desc) {
        this.desc = desc;
    }

    @Override
    public String realmGet$compoundKey() {
        return compoundKey;
    }

    @Override
    public void realmSet$compoundKey(String compoundKey) {
        this.compoundKey = compoundKey;
    }
}
