/*
 * Subclasses implement only the two-argument onTextChanged. The before- and during-change
 * TextWatcher callbacks do nothing, and afterTextChanged passes on the stored target, so each view
 * can have its own watcher that knows which view changed.
 */
package au.com.jalvolio.cicacalc;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher that hands the edited view and its text to onTextChanged after every change.
 */
public abstract class TextChangedListener<T> implements TextWatcher
{
    private T target;

    public TextChangedListener( T target )
    {
        this.target = target;
    }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after )
    {
    }

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count )
    {
    }

    @Override
    public void afterTextChanged( Editable s )
    {
        // Called once the edit has been applied, so s holds the complete new text.
        onTextChanged( target, s );
    }

    public abstract void onTextChanged( T target, Editable s );
}
