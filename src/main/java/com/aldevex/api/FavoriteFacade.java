/*
 * Adds and removes favorites through a FavoritesApi chosen on each call. A class named
 * "http.FavoriteHttpApi" is found through the application's findClass and built with the username
 * and password. That instance is used when it can be loaded, constructed and cast to FavoritesApi;
 * otherwise the default FavoritesApi is created. Exceptions from the request itself propagate to
 * the caller.
 */
package com.aldevex.api;

import com.aldevex.BaseApplication;
import com.aldevex.http.FavoritesApi;
import com.aldevex.models.ResponseStatus;

import java.lang.reflect.Constructor;

public class FavoriteFacade {
    public ResponseStatus addFavorite(String username, String password, int userId, String mfid) throws Exception {
        FavoritesApi api;

        BaseApplication application = BaseApplication.getInstance();

        // Use the overriding api class if there is one, else the default api
        try {
            Class<?> cls = application.findClass("http.FavoriteHttpApi");

            Constructor<?> ctr = cls.getConstructor(String.class, String.class);
            api = (FavoritesApi) ctr.newInstance(username, password);
        } catch (Exception e) {
            api = new FavoritesApi();
        }

        return api.addFavorite(username, password, userId, mfid);
    }

    public ResponseStatus removeFavorite(String username, String password, int userId, String mfid) throws Exception {
        FavoritesApi api;

        BaseApplication application = BaseApplication.getInstance();

        // Use the overriding api class if there is one, else the default api
        try {
            Class<?> cls = application.findClass("http.FavoriteHttpApi");

            Constructor<?> ctr = cls.getConstructor(String.class, String.class);
            api = (FavoritesApi) ctr.newInstance(username, password);
        } catch (Exception e) {
            api = new FavoritesApi();
        }

        return api.removeFavorite(username, password, userId, mfid);
    }
}
