/*
 * Holds an image either as raw bytes or as the name of an icon resource. On the first getIcon call
 * it builds a Swing ImageIcon and caches it in a transient field. When both sources are set, the
 * resource wins because it is loaded after the bytes. Neither the setters nor load clear the
 * cache, so an icon that has already been built stays in use until the object is serialized or
 * recreated. Equality, hashing, toString and isEmpty look only at the bytes and the resource name,
 * never at the cached icon.
 */
package com.valrotra.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.FieldNamingPolicy;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;
import com.valrotra.tools.FileUtils;
import com.valrotra.tools.ResourceLoader;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import javax.swing.ImageIcon;

@GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
public class ImageAttribute implements Serializable {
    /**
     * Serialized along with the object and compared by content in equals and hashCode.
     */
    byte[] imageData;

    /**
     * Left out of serialization, so it is rebuilt on the first getIcon call after deserialization.
     */
    transient ImageIcon image;

    private String iconResource;

    private static final long serialVersionUID = -3054752756064481235L;

    public ImageAttribute()
    {

    }

    public ImageAttribute(byte[] imageData) {
        this.imageData = imageData;
    }

    public ImageAttribute(String iconResource)
    {
        this.iconResource = iconResource;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    @Deprecated
    public ImageIcon getIcon(ResourceLoader loader, Font referenceFont) {
        return getIcon(loader, referenceFont, false);
    }

    /**
     * The first successful call fixes the result: later calls return the cached icon and ignore
     * the font and theme they pass. If both sources are null, null is returned and nothing is
     * cached, so the next call tries again.
     */
    public ImageIcon getIcon(ResourceLoader loader, Font referenceFont, boolean darkTheme) {
        if(image != null)
        {
            return image;
        }
        if (imageData != null) {
            image = new ImageIcon(imageData);
        }
        // Runs after the byte branch, so a resource name replaces an icon that was just built from
        // bytes.
        if(iconResource != null)
        {
            image = loader.loadImageIcon(iconResource, referenceFont, darkTheme);
        }
        return image;
    }

    @Deprecated
    public ImageIcon getIcon(ResourceLoader loader, int iconHeight) {
        return getIcon(loader, iconHeight, false);
    }

    /**
     * Same lookup order as the font-based variant, but the loader receives a pixel height.
     */
    public ImageIcon getIcon(ResourceLoader loader, int iconHeight, boolean darkTheme) {
        if(image != null)
        {
            return image;
        }
        if (imageData != null) {
            image = new ImageIcon(imageData);
        }
        if(iconResource != null)
        {
            image = loader.loadImageIcon(iconResource, iconHeight, darkTheme);
        }
        return image;
    }

    public void load(File file) throws IOException
    {
        // Replaces the bytes but leaves any cached icon in place.
        imageData = FileUtils.getContent(file);
    }

    public String getIconResource() {
        return iconResource;
    }

    public void setIconResource(String iconResource) {
        this.iconResource = iconResource;
    }

    @JsonIgnore public void setBase64ImageData(String base64)
    {
        // Uses the basic Base64 decoder, so URL-safe or line-wrapped input, or invalid characters,
        // makes it throw IllegalArgumentException.
        setImageData(Base64.getDecoder().decode(base64.getBytes(StandardCharsets.UTF_8)));
    }

    @Override public String toString()
    {
        // When bytes are present only their length is shown, and the resource name is then left
        // out.
        String data = imageData != null ? "byte[" + imageData.length +"]" : iconResource;
        return "ImageAttribute(" + data + ")";
    }

    @Override public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(!(o instanceof ImageAttribute))
            return false;

        ImageAttribute that = (ImageAttribute) o;

        if(!Arrays.equals(imageData, that.imageData))
            return false;
        return Objects.equals(iconResource, that.iconResource);
    }

    @Override public int hashCode()
    {
        int result = Arrays.hashCode(imageData);
        result = 31 * result + (iconResource != null ? iconResource.hashCode() : 0);
        return result;
    }

    @JsonIgnore public boolean isEmpty()
    {
        // A resource name made only of whitespace counts as absent.
        return  (imageData == null || imageData.length == 0)
                && (iconResource == null || iconResource.trim().isEmpty());
    }
}
