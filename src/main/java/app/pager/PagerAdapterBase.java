package app.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Abstract base for page adapters. Subclasses supply page creation, removal, state and update
 * hooks; this class owns the observer list and tells it of changes.
 */
public abstract class PagerAdapterBase {

    /**
     * observers notified of data set changes
     */
    private final DataSetObservable observable = new DataSetObservable();

    /**
     * on start update
     *
     * @param container container
     */
    public abstract void startUpdate(ViewGroup container);

    /**
     * get adapter item count
     *
     * @return int
     */
    public abstract int getCount();

    /**
     * get adapter item position
     *
     * @param object object
     * @return int
     */
    public int getItemPosition(Object object) {
        // Every object reports -1 unless a subclass overrides this to return a real position.
        return -1;
    }

    /**
     * instantiate item
     *
     * @param container container
     * @param position position
     * @return object
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /**
     * destroy item
     *
     * @param container container
     * @param position position
     * @param object object
     */
    public abstract void removeItem(ViewGroup container, int position, Object object);


    /**
     * is view from object
     *
     * @param view view
     * @param object object
     * @return boolean
     */
    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * register data set observer
     *
     * @param observer data set observer
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        this.observable.registerObserver(observer);
    }


    /**
     * restore state
     *
     * @param state state
     * @param classLoader class loader
     */
    public abstract void restoreState(Parcelable state, ClassLoader classLoader);

    /**
     * save state
     *
     * @return parcelable
     */
    public abstract Parcelable saveState();

    /**
     * set primary item
     *
     * @param container container
     * @param position position
     * @param object object
     */
    public abstract void setPrimaryItem(ViewGroup container, int position, Object object);

    /**
     * finish update
     *
     * @param container container
     */
    public abstract void finishUpdate(ViewGroup container);

    /**
     * unregister data set observer
     *
     * @param observer observer
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observable.unregisterObserver(observer);
    }

    /**
     * tell the registered observers that the data set changed
     */
    public void notifyDataSetChanged() {
        this.observable.notifyChanged();
    }
}
