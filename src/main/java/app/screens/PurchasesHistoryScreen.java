package app.screens;

import android.content.Context;

import androidx.annotation.NonNull;

public class PurchasesHistoryScreen extends RentalHistoryView {

    public PurchasesHistoryScreen(@NonNull Context context) {
        super(context);
    }
    
    @Override
    protected void loadRentals() {
        // Sets the EST-only flag on the rental service before the base load runs, so the query it
        // issues is already narrowed.
        rentalService.mIsOnlyEST = true;
        super.loadRentals();
    }
    
    @Override
    protected void init(Context context) {
        super.init(context);
        emptyLabel.setText(localize("no_purchases_history"));
    }
    
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.setTitle(localize("purchases"));
    }
}
