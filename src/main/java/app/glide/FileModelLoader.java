package app.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

import java.io.File;

import load.ModelLoader;
import load.Options;

public class FileModelLoader implements ModelLoader<File, File> {
    @Override
    public Resource<File> buildLoadData(@NonNull File s, int w, int h, @NonNull Options options) {
        return new FileDataFetcher(s);
    }

    @Override
    public boolean handles(@NonNull File file, @NonNull Options options) {
        return true;
    }
}
