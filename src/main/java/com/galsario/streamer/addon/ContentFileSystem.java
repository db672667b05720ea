package com.galsario.streamer.addon;

import com.galsario.streamer.device.PropertyStore;

/**
 * The file system of a document tree granted through the Storage Access Framework, which the
 * service tells apart from the device's own storage: its sessions list the tree's root "/" as
 * their one path. No provider of this version hands one out (nothing asks for a document tree).
 */
public abstract class ContentFileSystem implements PropertyStore {
}
