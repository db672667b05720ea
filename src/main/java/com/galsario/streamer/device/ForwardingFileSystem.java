package com.galsario.streamer.device;

public class ForwardingFileSystem implements PropertyStore {
    private PropertyStore target;

    public ForwardingFileSystem(PropertyStore target) {
        setTarget(target);
    }

    @Override
    public String[] getStringArray(String path) {
        return target != null ? target.getStringArray(path) : null;
    }

    @Override
    public boolean isPresent(String path) {
        return target != null && target.isPresent(path);
    }

    @Override
    public boolean putLong(String path, long fsize) {
        return target != null && target.putLong(path, fsize);
    }

    @Override
    public Object getObject(String path, int id) {
        return target != null ? target.getObject(path, id) : null;
    }

    @Override
    public boolean isDefined(String path) {
        return target != null && target.isDefined(path);
    }

    @Override
    public int compareValues(String path, String mode) {
        return target != null ? target.compareValues(path, mode) : -1;
    }

    @Override
    public boolean isEnabled(String path) {
        return target != null && target.isEnabled(path);
    }

    public PropertyStore getTarget() {
        return target;
    }

    public void setTarget(PropertyStore target) {
        this.target = target;
    }

    @Override
    public boolean remove(String path) throws SecurityException, IllegalArgumentException {
        return target != null && target.remove(path);
    }

    @Override
    public boolean putString(String srcPath, String dsrPath) throws SecurityException, IllegalArgumentException {
        return target != null && target.putString(srcPath, dsrPath);
    }

}
