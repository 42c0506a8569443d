/*
 * Realm model for one timed span that stays open while end is null, with flags for pause and
 * syncing. seconds() measures the span and uses the current clock while the span is open.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.internal.RealmObjectProxy;
import io.realm.mobi_vallefen_models_realmObjects_RMLocationTimesRealmProxyInterface;

import java.util.Date;

public class RMLocationTimes extends RealmObject
        implements mobi_vallefen_models_realmObjects_RMLocationTimesRealmProxyInterface {

    @Index public Date start;
    @Index public Date end;
    /**
     * Indexed, as are start and end, so queries on these fields can use an index.
     */
    @Index public Boolean isPause;
    public Boolean syncing;


    public RMLocationTimes(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$start(new Date());
        this.realmSet$end(null);
        this.realmSet$isPause(false);
        this.realmSet$syncing(false);
    }

    /**
     * Gives whole seconds from start to end, truncated by integer division: a start of
     * 10:00:00.000 and an end of 10:01:30.500 differ by 90500 ms, which gives 90. With no end, the
     * same difference is taken against now, so repeated calls on an open span return growing
     * values. start must be non-null.
     */
    public Integer seconds(){
        if(realmGet$end()!=null)
            return (int) ((realmGet$end().getTime() - realmGet$start().getTime()) / 1000);
        else
            return (int) ((new Date().getTime() - realmGet$start().getTime()) / 1000);
    }


    @Override
    public Date realmGet$start() {
        return start;
    }

    @Override
    public void realmSet$start(Date start) {
        this.start = start;
    }

    @Override
    public Date realmGet$end() {
        return end;
    }

    @Override
    public void realmSet$end(Date end) {
        this.end = end;
    }

    @Override
    public Boolean realmGet$isPause() {
        return isPause;
    }

    @Override
    public void realmSet$isPause(Boolean pause) {
        isPause = pause;
    }

    @Override
    public Boolean realmGet$syncing() {
        return syncing;
    }

    @Override
    public void realmSet$syncing(Boolean syncing) {
        this.syncing = syncing;
    }
}
