package com.solrovio.app1.contactPackage;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrovio.app1.R;

import java.io.File;

//the purpose of this class is to view in a fullscreen interface an image file as a bitmap objec so we can see it better in another perspective.
public class PhotoFullScreenActivity extends AppCompatActivity {
    ImageView imageView; //this is the reference to the object in the layout definition to show the image
    String photodir; //this variable will handle the direction of the picturefile

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_full_screen); //activity
        this.setTitle("Profile Picture");

        imageView = findViewById(R.id.imageView11);
        SharedPreferences sharedPreferences = getSharedPreferences("UserPreference", MODE_PRIVATE);
        // "pphoto" holds a file path. The empty default means no photo has been saved.
        photodir = sharedPreferences.getString("pphoto","");
        if(photodir!=null && !photodir.equals("")){
            File file = new File(photodir);
            // If the path is empty or the file is gone, the ImageView keeps the image from the
            // layout.
            if(file.exists()){
                // decodeFile returns null for a file it cannot decode, which leaves the view
                // blank.
                Bitmap bitmap = BitmapFactory.decodeFile(photodir);
                imageView.setImageBitmap(bitmap); //put the image
            }
        }
    }
}
