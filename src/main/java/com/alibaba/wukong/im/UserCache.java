/*
 * Keeps an in-memory least-recently-used cache of at most 512 user entities keyed by open id, with
 * UserStorage as the persistent store and UserNotifier receiving change events. Every public
 * method except the constructor holds the one write lock for its whole body, fills the cache from
 * storage on first use through ensureLoaded, and resolves ids through findUser, which falls back
 * to storage on a miss. Updates either write to storage before touching the cached entity, or
 * change the entity first and evict it when the write fails so a later lookup reloads the stored
 * copy. Events are sent only after a storage write succeeds.
 */
package com.alibaba.wukong.im;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class UserCache {
    /**
     * Upper bound on cached entries, and also the row count ensureLoaded asks storage for, so a
     * fresh load never exceeds the limit.
     */
    private final int CACHE_SIZE = 512;
    /**
     * Keyed by open id and access-ordered, so get() reorders entries just as put() does; this is
     * why even the lookup methods take the write lock.
     */
    private LinkedHashMap<Long, UserEntity> cache;
    private ReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    private UserStorage storage = new UserStorage();
    /**
     * False until ensureLoaded has run once after construction or clear(); it is read and written
     * only under the write lock.
     */
    private boolean isLoaded = false;

    public UserCache() {        
        // Sized so 512 entries stay below the 0.75 load-factor threshold: ceil(512 / 0.75) + 1 =
        // 684, and 684 * 0.75 = 513 > 512. HashMap rounds this up to a power of two (1024), so
        // filling the cache never rehashes.
        int mapCapacity = (int) Math.ceil(CACHE_SIZE / (double) 0.75f) + 1;
        // access-ordered map that evicts the least recently used user
        cache = new LinkedHashMap<Long, UserEntity>(mapCapacity, 0.75f, true){
            // Called by put after each insertion; when the 513th distinct id is added, the least
            // recently accessed entry is dropped, which keeps the map at 512.
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, UserEntity> eldest) {
                return size() > CACHE_SIZE;
            }
        };
    }
    
    /**
     * Empties only the memory cache and marks it unloaded, so the next public call reloads from
     * storage; stored rows are untouched.
     */
    public void clear() {
        try {
            mReadWriteLock.writeLock().lock();
            if (cache != null) {
                cache.clear();
            }
            isLoaded = false;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Inserts or merges one user and returns whether the result was persisted. A new user is
     * written to storage before it is cached, so a failed write leaves the cache as it was. An
     * existing user is merged in place and then written, and it is evicted if the write fails.
     */
    public boolean mergeUser(UserEntity user) {
        try {
            mReadWriteLock.writeLock().lock();

            // An openId() of 0 is rejected here. Other non-positive ids pass, but findUser returns
            // null for them, so they take the insert path.
            if (user == null || user.openId() == 0 || !ensureLoaded()) {
                return false;
            }

            // findUser consults storage on a cache miss, so a user that is stored but was evicted
            // from memory still takes the merge path.
            UserEntity old = findUser(user.mOpenId);
            if (old == null) {
                // db first 
                int id = storage.merge(user);
                if (id == 0) {
                    return false;
                }
                cache.put(user.mOpenId, user);
                UserNotifier.notifyAdded(user);
                return true;
            }

            // An equal tag counts as an unchanged user: true is returned with no write and no
            // event.
            if (old.mTag == user.mTag) {
                return true;
            }

            old.mergeFrom(user);

            int ret = storage.merge(old);
            if (ret == 0) {
                // old already holds the merged fields, so it is dropped rather than left out of
                // step with storage; the next findUser reloads it.
                cache.remove(old.mOpenId);
                return false;
            }

            UserNotifier.notifyChanged(old);
            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Merges a batch with one storage write and returns the users that were new to the cache, or
     * null on bad input or a failed write. Unlike mergeUser, new users enter the cache before
     * storage is written. A repeated id finds its first copy in the cache: a new user with tag 1
     * followed by the same id with tag 2 is added, then merged into itself, and appears in both
     * addList and changeList.
     */
    public ArrayList<User> bulkMerge(List<UserEntity> users) {
        try {
            mReadWriteLock.writeLock().lock();

            if (users == null || users.isEmpty() || !ensureLoaded()) {
                return null;
            }

            ArrayList<User> addList = new ArrayList<User>();
            ArrayList<User> changeList = new ArrayList<User>();

            List<UserEntity> updateList = new ArrayList<UserEntity>();
            for (UserEntity user : users) {
                if (user == null) {
                    // ignored
                    continue;
                }
                UserEntity old = findUser(user.mOpenId);
                if (old == null) {
                    cache.put(user.mOpenId, user);
                    addList.add(user);
                    updateList.add(user);
                    continue;
                }

                if (old.mTag == user.mTag) {
                    // ignored
                    continue;
                }

                old.mergeFrom(user);
                changeList.add(old);
                updateList.add(old);
            }

            // Every element was null or had an equal tag, so addList is empty too and an empty
            // list, not null, is returned.
            if (updateList.isEmpty()) {
                return addList;
            }

            // A result above zero counts as success. Added and changed users go to listeners as
            // separate batches, each only when non-empty.
            int ret = storage.bulkMerge(updateList);
            if (ret > 0) {
                if (!addList.isEmpty()) {
                    UserNotifier.onAdded(addList);
                }
                if (!changeList.isEmpty()) {
                    UserNotifier.onChanged(changeList);
                }
                return addList;
            }

            // Changed entries were merged in memory before the write, so they are evicted and will
            // reload from storage; null signals the failure.
            for (User changed : changeList) {
                cache.remove(changed.openId());
            }
            return null;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Copies only the four remark fields (alias, alias pinyin, remark sound, remark extension)
     * onto cached users and adds unknown users whole. Unknown elements are cast and stored as they
     * are, so they must be UserEntity instances. Returns the added users followed by the changed
     * ones, or null on bad input or a failed write.
     */
    public ArrayList<User> mergeUsersRemark(List<User> users) {
        try {
            mReadWriteLock.writeLock().lock();

            if (users == null || users.isEmpty() || !ensureLoaded()) {
                return null;
            }

            ArrayList<User> addList = new ArrayList<User>();
            ArrayList<User> changeList = new ArrayList<User>();

            List<UserEntity> updateList = new ArrayList<UserEntity>();
            for (User user : users) {
                if (user == null) {
                    continue;
                }
                UserEntity old = findUser(user.openId());
                if (old == null) {
                    cache.put(user.openId(), (UserEntity) user);
                    addList.add(user);
                    updateList.add((UserEntity) user);
                    continue;
                }
                
                // No tag or value comparison is made, so every existing non-null user is rewritten
                // and reported as changed.
                old.mAlias = user.alias();
                old.mAliasPinyin = user.aliasPinyin();
                old.mRemarkSound = user.remarkSound();
                old.mRemarkExtension = user.remarkExtension();
                
                changeList.add(old);
                updateList.add(old);
            }

            ArrayList<User> total = new ArrayList<User>();
            
            // Reached only when every element was null.
            if (updateList.isEmpty()) {
                return total;
            }
            int ret = storage.bulkMerge(updateList);
            if (ret > 0) {
                // The added and changed events depend on IMConstants.USER_AVAILABLE, while the
                // remark event below is sent after every successful write.
                if (IMConstants.USER_AVAILABLE && !addList.isEmpty()) {
                    UserNotifier.onAdded(addList);
                }
                if (IMConstants.USER_AVAILABLE && !changeList.isEmpty()) {
                    UserNotifier.onChanged(changeList);
                }
                total.addAll(addList);
                total.addAll(changeList);
                UserNotifier.notifyRemarksChanged(total);
                return total;
            }

            // Remark fields were already overwritten in memory, so the changed entries are evicted
            // and will reload from storage.
            for (User changed : changeList) {
                cache.remove(changed.openId());
            }
            return null;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }
    
    /**
     * Returns the cached or stored user, or null for a non-positive id or an unknown user. The
     * write lock is needed because findUser may both reorder the map and insert into it.
     */
    public UserEntity getUser(long openId) {
        try {
            mReadWriteLock.writeLock().lock();
            UserEntity result = null;
            if (openId <= 0 || !ensureLoaded()) {
                return result;
            }
            result = findUser(openId);
            return result;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Resolves each id through findUser and skips null ids and unknown users, so the result can be
     * shorter than the input and positions need not line up. Null is returned only for null or
     * empty input.
     */
    public List<UserEntity> getUsers(List<Long> openIds) {
        try {
            mReadWriteLock.writeLock().lock();
            List<UserEntity> users = null;
            if (openIds == null || openIds.isEmpty() || !ensureLoaded()) {
                return users;
            }
            users = new ArrayList<UserEntity>();
            for (Long oId : openIds) {
                if (oId != null) {
                    UserEntity u = findUser(oId.longValue());
                    if (u != null) {
                        users.add(u);
                    }
                }
            }
            return users;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Matches by mobile in memory first, then in storage. A stored match is put into the cache,
     * which may evict the least recently used entry.
     */
    public UserEntity getUserByMobile(String mobile) {
        try {
            mReadWriteLock.writeLock().lock();
            UserEntity user = null;
            if (TextUtils.isEmpty(mobile) || !ensureLoaded()) {
                return null;
            }
            // find user from cache first
            user = findCachedByMobile(mobile);
            if (user != null) {
                return user;
            }

            // load user from db
            user = storage.queryByMobile(mobile);
            if (user == null) {
                return null;
            }

            // remedy the cache
            Log.i("UserCache", "user cache & db is out of sync in queryUserByMobile");
            cache.put(user.openId(), user);

            return user;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Resolves each mobile the way getUserByMobile does, but holds the lock once for the whole
     * list. Unmatched mobiles are skipped, so the result can be shorter than the input.
     */
    public List<UserEntity> getUsersByMobiles(List<String> mobiles) {
        try {
            mReadWriteLock.writeLock().lock();
            List<UserEntity> users = null;
            if (mobiles == null || mobiles.isEmpty() || !ensureLoaded()) {
                return users;
            }

            users = new ArrayList<UserEntity>();
            for (String mobile : mobiles) {
                // find user from cache first
                UserEntity user = findCachedByMobile(mobile);
                if (user != null) {
                    users.add(user);
                    continue;
                }

                // load user from db
                user = storage.queryByMobile(mobile);
                if (user != null) {
                    // remedy the cache
                    Log.i("UserCache",
                            "user cache & db is out of sync in queryUserByMobiles");
                    cache.put(user.openId(), user);
                    users.add(user);
                }
            }

            return users;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Linear scan over all cached values, so its cost grows with cache size, up to 512. The hit is
     * returned through cache.get under the item's open id, which also marks it most recently used.
     * That get reorders the map in the middle of iteration, which works only because the method
     * returns right after it.
     */
    private UserEntity findCachedByMobile(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return null;
        }
        for (UserEntity item : cache.values()) {
            if (mobile.equals(item.mobile())) {
                return cache.get(item.openId());
            }
        }
        return null;
    }

    /**
     * Writes the avatar to storage first and to memory only after success, so a failure leaves the
     * cached entity unchanged. An empty avatar is rejected, so this method cannot clear the field;
     * an unchanged value returns true without a write or an event.
     */
    public boolean updateAvatar(long openId, String avatar) {
        try {
            mReadWriteLock.writeLock().lock();

            if (openId <= 0 || TextUtils.isEmpty(avatar) || !ensureLoaded()) {
                return false;
            }

            UserEntity old = findUser(openId);
            if (old == null) {
                return false;
            }

            if (TextUtils.equals(avatar, old.mAvatar)) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("avatar", avatar);

            int ret = storage.update(openId, values);
            if (ret == 0) {
                return false;
            }

            old.mAvatar = avatar;
            UserNotifier.notifyChanged(old);

            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Same flow as updateAvatar, applied to the nickname column: storage first, then memory, then
     * a change event.
     */
    public boolean updateNickname(long openId, String nickname) {
        try {
            mReadWriteLock.writeLock().lock();

            if (openId <= 0 || TextUtils.isEmpty(nickname) || !ensureLoaded()) {
                return false;
            }

            UserEntity old = findUser(openId);
            if (old == null) {
                return false;
            }

            if (TextUtils.equals(nickname, old.mNickname)) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("nickname", nickname);

            int ret = storage.update(openId, values);
            if (ret == 0) {
                return false;
            }

            old.mNickname = nickname;
            UserNotifier.notifyChanged(old);

            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Same flow applied to the remark column. An empty remark is rejected here, while
     * updateProfile accepts one.
     */
    public boolean updateRemark(long openId, String remark) {
        try {
            mReadWriteLock.writeLock().lock();

            if (openId <= 0 || TextUtils.isEmpty(remark) || !ensureLoaded()) {
                return false;
            }

            UserEntity old = findUser(openId);
            if (old == null) {
                return false;
            }

            if (TextUtils.equals(remark, old.mRemark)) {
                return true;
            }

            ContentValues values = new ContentValues();
            values.put("remark", remark);

            int ret = storage.update(openId, values);
            if (ret == 0) {
                return false;
            }

            old.mRemark = remark;
            UserNotifier.notifyChanged(old);

            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Returns 1 on success and 0 otherwise. The row is written before the user is looked up, so a
     * 0 can follow a successful storage write when findUser finds nothing. No change event is
     * sent, and countryCode is not checked.
     */
    public int updateMobile(long openId, String countryCode, String mobile) {
        try {
            mReadWriteLock.writeLock().lock();

            if (openId <= 0 || TextUtils.isEmpty(mobile) || !ensureLoaded()) {
                return 0;
            }

            ContentValues values = new ContentValues();
            values.put("mobile", mobile);
            values.put("countryCode", countryCode);

            int ret = storage.update(openId, values);
            if (ret == 0) {
                return 0;
            }

            UserEntity user = findUser(openId);
            if (user == null) {
                return 0;
            }

            user.mMobile = mobile;
            user.mCountryCode = countryCode;

            return 1;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Adds or overwrites the given keys in the user's extension map, keeps keys that are not
     * listed, then stores the whole map as JSON in the ext column. The map changes in memory
     * before the write, so a failed write evicts the entity. There is no unchanged-value shortcut,
     * so each call writes.
     */
    public boolean updateExtensions(long openId, Map<String, String> extension) {
        try {
            mReadWriteLock.writeLock().lock();

            if (openId <= 0 || extension == null || extension.isEmpty() || !ensureLoaded()) {
                return false;
            }
            UserEntity user = findUser(openId);
            if (user == null) {
                return false;
            }
            if (user.mExtension == null) {
                user.mExtension = new HashMap<String, String>();
            }
            user.mExtension.putAll(extension);
            ContentValues values = new ContentValues();
            values.put("ext", Utils.toJson(user.mExtension));
            int ret = storage.update(openId, values);
            if (ret == 0) {
                cache.remove(openId);
                return false;
            }
            UserNotifier.notifyChanged(user);
            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Single-key form of updateExtensions. Empty keys and values are rejected, so a key cannot be
     * removed this way; an equal existing value returns true without a write.
     */
    public boolean updateExtension(long openId, String key, String value) {
        try {
            mReadWriteLock.writeLock().lock();

            if (openId <= 0 || TextUtils.isEmpty(key) || TextUtils.isEmpty(value) || !ensureLoaded()) {
                return false;
            }

            UserEntity user = findUser(openId);
            if (user == null) {
                return false;
            }

            if (user.mExtension != null) {
                String itemValue = user.mExtension.get(key);
                if (TextUtils.equals(itemValue, value)) {
                    // nothing changes
                    return true;
                }
            }

            if (user.mExtension == null) {
                user.mExtension = new HashMap<String, String>();
            }

            user.mExtension.put(key, value);

            ContentValues values = new ContentValues();
            values.put("ext", Utils.toJson(user.mExtension));

            int ret = storage.update(openId, values);
            if (ret == 0) {
                cache.remove(openId);
                return false;
            }

            UserNotifier.notifyChanged(user);

            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Updates only the fields that are given and that differ from the cached user: gender and
     * birthday when non-null, nickname and city when non-empty, and remark when non-null, so an
     * empty string can clear the remark. If only the nickname differs, values holds the single key
     * nickname. Each field is set in memory as it is checked, so a failed write evicts the entity.
     * When nothing differs, true is returned without a write.
     */
    public boolean updateProfile(long openId, User.Gender gender, Long birthday,
            String nickname, String remark, String city) {

        try {
            mReadWriteLock.writeLock().lock();

            if (openId <= 0 || !ensureLoaded()) {
                return false;
            }

            UserEntity old = findUser(openId);
            if (old == null) {
                return false;
            }

            ContentValues values = new ContentValues();
            // Gender is compared and stored as its typeValue() integer.
            if (gender != null && (old.mGender != gender.typeValue())) {
                values.put("gender", Integer.valueOf(gender.typeValue()));
                old.mGender = gender.typeValue();
            }
            if (birthday != null && (old.mBirthday != birthday.longValue())) {
                values.put("birthday", birthday);
                old.mBirthday = birthday;
            }
            if (!TextUtils.isEmpty(nickname) && !TextUtils.equals(old.mNickname, nickname)) {
                values.put("nickname", nickname);
                old.mNickname = nickname;
            }
            if (remark != null && !TextUtils.equals(old.mRemark, remark)) {
                values.put("remark", remark);
                old.mRemark = remark;
            }
            if (!TextUtils.isEmpty(city) && !TextUtils.equals(old.mCity, city)) {
                values.put("city", city);
                old.mCity = city;
            }

            if (values.size() == 0) {
                return true;
            }

            int ret = storage.update(openId, values);
            if (ret == 0) {
                cache.remove(openId);
                return false;
            }

            UserNotifier.notifyChanged(old);

            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Sets alias and alias pinyin. An unknown user becomes a bare stored entity holding only the
     * id and these two fields. For a known user, an equal alias returns false and nothing is
     * written, even if the pinyin differs. Storage is written before memory. The added and changed
     * events depend on IMConstants.USER_AVAILABLE, while the remark event follows every success.
     */
    public boolean updateAlias(long openId, String alias, String aliasPinyin) {
        try {
            mReadWriteLock.writeLock().lock();

            if (openId <= 0 || !ensureLoaded()) {
                return false;
            }

            UserEntity old = findUser(openId);
            
            if (old == null) {
                old = new UserEntity();
                old.mOpenId = openId;
                old.mAlias = alias;
                old.mAliasPinyin = aliasPinyin;
                int ret = storage.merge(old);
                if (ret == 0) {
                   Log.e("IM_DEBUG", "Cache:db merge失败");
                   return false;
                }
                cache.put(old.mOpenId, old);
                if (IMConstants.USER_AVAILABLE) {
                    UserNotifier.notifyAdded(old);
                }
            } else {
                if (TextUtils.equals(alias, old.alias())) {
                    Log.e("IM_DEBUG", "Cache:新旧值一样无需更新");
                    return false;
                }
                ContentValues values = new ContentValues();
                values.put("alias", alias);
                values.put("aliasPinyin", aliasPinyin);
                int ret = storage.update(openId, values);
                if (ret == 0) {
                    Log.e("IM_DEBUG", "Cache:持久化到DB失败");
                    return false;
                }
                old.mAlias = alias;
                old.mAliasPinyin = aliasPinyin;
                if (IMConstants.USER_AVAILABLE) {
                    UserNotifier.notifyChanged(old);
                }
            }

            Log.d("IM_DEBUG", "Cache:通知APP备注名更新成功");
            UserNotifier.notifyRemarkChanged(old);

            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Same create-or-update flow as updateAlias, applied to the remark sound; an unchanged value
     * returns false.
     */
    public boolean updateRemarkSound(long openId, String remarkSound) {
        try { 
            mReadWriteLock.writeLock().lock();

            if (openId <= 0 || !ensureLoaded()) {
                return false;
            }

            UserEntity old = findUser(openId);
            if (old == null) {
                old = new UserEntity();
                old.mOpenId = openId;
                old.mRemarkSound = remarkSound;
                int ret = storage.merge(old);
                if (ret == 0) {
                   Log.e("IM_DEBUG", "Cache:db merge失败");
                   return false;
                }
                cache.put(old.mOpenId, old);
                if (IMConstants.USER_AVAILABLE) {
                    UserNotifier.notifyAdded(old);
                }
            } else {
                if (TextUtils.equals(remarkSound, old.remarkSound())) {
                    Log.e("IM_DEBUG", "Cache:新旧值一样无需更新");
                    return false;
                }
                ContentValues values = new ContentValues();
                values.put("remarkSound", remarkSound);
                int ret = storage.update(openId, values);
                if (ret == 0) {
                    Log.e("IM_DEBUG", "Cache:持久化到DB失败");
                    return false;
                }
                old.mRemarkSound = remarkSound;
                if (IMConstants.USER_AVAILABLE) {
                    UserNotifier.notifyChanged(old);
                }
            }
            UserNotifier.notifyRemarkChanged(old);
            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Replaces the remark extension map as a whole, and the entity keeps a reference to the
     * caller's map. Unlike the single-key form there is no equality check, so an existing user is
     * always written. Storage is updated before memory, so a failure leaves the cache unchanged.
     */
    public boolean updateRemarkExtensions(long openId, Map<String, String> remarkExtension) {
        try { 
            mReadWriteLock.writeLock().lock();

            if (openId <= 0 || !ensureLoaded()) {
                return false;
            }

            UserEntity old = findUser(openId);
            if (old == null) {
                old = new UserEntity();
                old.mOpenId = openId;
                old.mRemarkExtension = remarkExtension;
                int ret = storage.merge(old);
                if (ret == 0) {
                   Log.e("IM_DEBUG", "Cache:db merge失败");
                   return false;
                }
                cache.put(old.mOpenId, old);
                if (IMConstants.USER_AVAILABLE) {
                    UserNotifier.notifyAdded(old);
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("remarkExt", Utils.toJson(remarkExtension));
                int ret = storage.update(openId, values);
                if (ret == 0) {
                    Log.e("IM_DEBUG", "Cache:持久化到DB失败");
                    return false;
                }
                old.mRemarkExtension = remarkExtension;
                if (IMConstants.USER_AVAILABLE) {
                    UserNotifier.notifyChanged(old);
                }
            }
            UserNotifier.notifyRemarkChanged(old);
            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Sets one remark extension key. Only the key must be non-empty; the value may be null or
     * empty. An unknown user is created holding just this key. For a known user, an equal non-null
     * value returns false; otherwise the map changes in memory, is written whole as JSON, and the
     * entity is evicted if the write fails.
     */
    public boolean updateRemarkExtension(long openId, String key, String value) {
        try { 
            mReadWriteLock.writeLock().lock();
            
            if (openId <= 0 || TextUtils.isEmpty(key) || !ensureLoaded()) {
                return false;
            }

            UserEntity old = findUser(openId);
            
            if (old == null) {
                old = new UserEntity();
                old.mOpenId = openId;
                // Guards against whatever default the UserEntity constructor leaves in this field.
                if (old.mRemarkExtension == null) {
                    old.mRemarkExtension = new HashMap<String, String>();
                }
                old.mRemarkExtension.put(key, value);
                int ret = storage.merge(old);
                if (ret == 0) {
                   Log.e("IM_DEBUG", "Cache:db merge失败");
                   return false;
                }
                cache.put(old.mOpenId, old);
                if (IMConstants.USER_AVAILABLE) {
                    UserNotifier.notifyAdded(old);
                }
            } else {
                if (old.mRemarkExtension == null) {
                    old.mRemarkExtension = new HashMap<String, String>();
                }
                if (old.mRemarkExtension.get(key) != null &&
                    old.mRemarkExtension.get(key).equals(value)) {
                    return false;
                }
                
                old.mRemarkExtension.put(key, value);

                ContentValues values = new ContentValues();
                values.put("remarkExt", Utils.toJson(old.mRemarkExtension));

                int ret = storage.update(openId, values);
                if (ret == 0) {
                    Log.e("IM_DEBUG", "Cache:持久化到DB失败");
                    cache.remove(openId);
                    return false;
                }
                if (IMConstants.USER_AVAILABLE) {
                    UserNotifier.notifyChanged(old);
                }
            }

            UserNotifier.notifyRemarkChanged(old);

            return true;
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }
    
    /**
     * Shared lookup for the id-based getters and the update methods. A non-positive id returns
     * null without touching storage. A cache miss falls back to storage and caches the hit, which
     * may evict the least recently used entry. This must run under the write lock, because both
     * get and put modify the access-ordered map.
     */
    private UserEntity findUser(long openId) {
        UserEntity result = null;

        if (openId <= 0) {
            return result;
        }

        result = cache.get(openId);
        if (result == null) {
            // fix the issue that memory cache & db is out of sync
            Log.v("UserCache", "memory cache & db is out of sync");

            result = storage.queryByOpenId(openId);
            if (result != null) {
                cache.put(openId, result);
            }
        }

        return result;
    }
    
    /**
     * The first time it runs after construction or clear(), loads the result of queryLatest(512)
     * into the cache and replaces anything cached. Entries are put in list order, so under access
     * ordering the last item counts as most recently used and is evicted last. A null result still
     * marks the cache loaded, so queryLatest is not called again until clear(). Every path returns
     * true. Callers must hold the write lock.
     */
    private boolean ensureLoaded() {

        if (!isLoaded) {
            List<UserEntity> data = storage.queryLatest(CACHE_SIZE);
            
            if (cache != null) {
                cache.clear();
            }
            if (data == null) {
                isLoaded = true;
                return true;
            }

            for (UserEntity item : data) {
                cache.put(item.openId(), item);
            }

            isLoaded = true;
        }

        return true;
    }
    

}
