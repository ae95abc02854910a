/*
 * Shows one list row for each class name in R.array.activity_000_classes and starts the screen of
 * the tapped row by that name. Labels come from ActivityIntentFactory by index, so row i, label i
 * and class i must line up.
 */
package com.mivorio.dev128364.app130670;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the top-level screens of R.array.activity_000_classes and opens the tapped one. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        String[] labels = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            // The title is looked up by the same index as the class array, so the label of row i
            // names class i.
            labels[i] = ActivityIntentFactory.getActivityTitle(this, i);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same array as the labels. ComponentName pairs the
                // stored full class name with this app's package.
                startActivity(new Intent().setComponent(new ComponentName(MainActivity.this, classes[position])));
            }
        });
    }
}
