/*
 * Launches the app's launcher activity inside Robolectric and prints the screen title, the
 * selected region and category, and each result field once the first calculation has finished.
 * main runs this class through JUnitCore, prints any failure traces, and exits with 0 on success
 * and 1 otherwise. finishCalculation is shared with CalculatorTest. It alternates idling the main
 * looper with waiting on the activity's pendingCalc task, and stops only when no newer task has
 * replaced the one it waited on.
 */
package me.zalbevex.amazonfeecalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, the host here, as the phone's launcher does, and prints what
 * the calculator screen shows once the first calculation has finished.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // JUnitCore applies the RunWith annotation, so the test gets the Robolectric runner and
        // Android classes resolve.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Waits for the latest FeeCalcTask, then runs the main looper until its results are shown. */
    public static void finishCalculation(MainActivity activity) {
        MainActivity.FeeCalcTask task;
        do {
            // The first idle lets a queued recalculation post its task before pendingCalc is read.
            // The second idle delivers the finished task's results to the views.
            shadowOf(Looper.getMainLooper()).idle();
            task = activity.pendingCalc;
            try {
                // get() blocks until the background work ends. A null task means nothing is
                // pending, and the loop ends if pendingCalc is still null afterwards.
                if (task != null) task.get();
            } catch (Exception cancelled) {
                // a newer run replaced it
            }
            // If a callback run here starts another calculation, pendingCalc changes and the loop
            // waits again on the newer task.
            shadowOf(Looper.getMainLooper()).idle();
        } while (activity.pendingCalc != task);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is resolved from the package manager, as the home screen would resolve it.
        // The cast below requires that activity to be a MainActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible before the wait.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        finishCalculation(activity);

        System.out.println(activity.getTitle());
        System.out.println("Region: " + ((Spinner) activity.findViewById(R.id.amzn_regions_spinner)).getSelectedItem());
        System.out.println("Category: " + ((Spinner) activity.findViewById(R.id.product_category_spinner)).getSelectedItem());
        // Each field is labelled by its resource entry name, so the output lines follow the layout
        // ids.
        int[] fields = {R.id.sales_proceeds, R.id.shipping_credit, R.id.shipping_cost, R.id.acquisition_cost,
                R.id.per_item_fee, R.id.referral_fee, R.id.closing_fee, R.id.total_fees, R.id.total_revenue,
                R.id.total_cost, R.id.net_profit, R.id.margin, R.id._return, R.id.break_even, R.id.target_price};
        for (int id : fields) {
            TextView value = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + value.getText());
        }
    }
}
