/*
 * Builds the request bodies sent to the server. Each nested class copies selected fields from a
 * model, or from plain values, into an object whose field names are the keys of the request. Most
 * bodies nest those fields under one outer field named after the resource, such as device, fence,
 * status or user. DeviceSend, SafetySend, UserSend, CompanySend and the no-fingerprint status body
 * pick among several inner shapes by testing which model fields are null, so callers choose the
 * kind of request by which fields they set. Constructors store list and model references as given;
 * only FollowUserList builds its own list.
 */
package com.lordabex;

import com.lordabex.models.ActiveTime;
import com.lordabex.models.AutomaticUpdateEvent;
import com.lordabex.models.Beacon;
import com.lordabex.models.Company;
import com.lordabex.models.Device;
import com.lordabex.models.Favorite;
import com.lordabex.models.Fence;
import com.lordabex.models.Future;
import com.lordabex.models.Group;
import com.lordabex.models.Membership;
import com.lordabex.models.Network;
import com.lordabex.models.Phone;
import com.lordabex.models.Safety;
import com.lordabex.models.Status;
import com.lordabex.models.StatusNoFingerprint;
import com.lordabex.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used for wrapping model objects when sending to the server when updating or creating objects.  The server needs specific JSON structures for objects,
 * so this class can handle all of that detail specific to the network API.  This class should be thought of as private except for a few models that are public.
 */
public class SendModels {

    /**
     * No instances of the outer class are made; callers only construct the nested classes.
     */
    private SendModels() {}

    /**
     * Public holder for a company and a user; both references are stored as given and may be null.
     */
    public static class Error403 {
        public Company company;
        public User user;

        public Error403(Company company, User user) {
            this.company = company;
            this.user = user;
        }
    }

    /**
     * Plain holder for an error's code, message and detail list; all three are stored as given.
     */
    static class ApiError {
        int code;
        String message;
        List<Object> details;

        public ApiError(int code, String message, List<Object> details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }
    }
    
    /**
     * The list is stored as given, not copied, so changes the caller makes before the body is sent
     * will show up in it.
     */
    public static class SendAutomaticUpdateEvent {
        public List<AutomaticUpdateEvent> automatic_update_events;
        
        public SendAutomaticUpdateEvent(List<AutomaticUpdateEvent> automatic_update_events) {
            this.automatic_update_events = automatic_update_events;
        }
    }

    /**
     * The checks run in a fixed order and the first match wins, so the order is part of the
     * request logic. For example, a device with notifications_enabled set and a token set sends
     * only the master switch and drops the token. Create checks come before their update checks
     * because the update conditions also match the create cases. A device with a token, os and
     * deliver_status_notifications passes both token checks, and checking creation first keeps os
     * in the body.
     */
    static class DeviceSend {
        /**
         * Declared as Object because it holds one of the inner shapes or, in the fallback case,
         * the Device itself.
         */
        public Object device;

        DeviceSend(Device device) {
            if (onlyUpdateMasterSwitch(device)) {
                this.device = new DeviceMastersSwitch(device);
            } else if (onlyUpdateReminderSwitch(device)) {
                this.device = new DeviceOnReminderSwitch(device);
            } else if (shouldCreateActiveTime(device)) {
                this.device = new DeviceActiveTimeCreate(device);
            } else if (shouldUpdateActiveTime(device)) {
                this.device = new DeviceActiveTimeUpdate(device);
            } else if (shouldCreateDevice(device)) {
                this.device = new DeviceTokenRegistration(device);
            } else if (shouldUpdateDevice(device)) {
                this.device = new DeviceTokenUpdate(device);
            } else if (shouldCreateNonGooglePlayDevice(device)) {
                this.device = new DeviceTokenRegistrationNonGooglePlay(device);
            } else if (shouldUpdateStatusNotificationsSwitch(device)) {
                this.device = new DeviceOnASUEventSwitch(device);
            } else {
                // Fallback sends the whole Device. For example, a device with token and os set but
                // deliver_status_notifications null matches no check above.
                this.device = device;
            }
        }

        private boolean onlyUpdateMasterSwitch(Device device) {
            return device.notifications_enabled != null;
        }

        private boolean onlyUpdateReminderSwitch(Device device) {
            return device.on_reminder != null;
        }

        private boolean shouldCreateActiveTime(Device device) {
            return device.os != null && device.active_time_attributes != null;
        }

        private boolean shouldUpdateActiveTime(Device device) {
            return device.os == null && device.active_time_attributes != null;
        }

        private boolean shouldCreateDevice(Device device) {
            return device.token != null && device.os != null && device.deliver_status_notifications != null;
        }

        private boolean shouldUpdateDevice(Device device) {
            return device.token != null && device.deliver_status_notifications != null;
        }

        private boolean shouldCreateNonGooglePlayDevice(Device device) {
            return device.token == null && device.os != null;
        }

        private boolean shouldUpdateStatusNotificationsSwitch(Device device) {
            return device.deliver_status_notifications != null;
        }

        /**
         * Each inner class copies only the fields its branch tested, so the body carries just the
         * switch or registration being changed.
         */
        class DeviceOnASUEventSwitch {
            public Boolean deliver_status_notifications;

            DeviceOnASUEventSwitch(Device device) {
                this.deliver_status_notifications = device.deliver_status_notifications;
            }
        }

        class DeviceMastersSwitch {
            public Boolean notifications_enabled;

            DeviceMastersSwitch(Device device) {
                this.notifications_enabled = device.notifications_enabled;
            }
        }

        class DeviceTokenUpdate {
            public String token;
            public Boolean deliver_status_notifications;

            DeviceTokenUpdate(Device device) {
                this.token = device.token;
                this.deliver_status_notifications = device.deliver_status_notifications;
            }
        }

        /**
         * Chosen when os is set, so os is always present here; token is copied whether or not it
         * is null.
         */
        class DeviceActiveTimeCreate {
            public String token;
            public String os;
            public ActiveTime active_time_attributes;

            DeviceActiveTimeCreate(Device device) {
                this.token = device.token;
                this.os = device.os;
                this.active_time_attributes = device.active_time_attributes;
            }
        }

        class DeviceActiveTimeUpdate {
            public ActiveTime active_time_attributes;

            DeviceActiveTimeUpdate(Device device) {
                this.active_time_attributes = device.active_time_attributes;
            }
        }

        class DeviceOnReminderSwitch {
            public Boolean on_reminder;

            DeviceOnReminderSwitch(Device device) {
                this.on_reminder = device.on_reminder;
            }
        }

        class DeviceTokenRegistrationNonGooglePlay {
            public String token;
            public String os;

            DeviceTokenRegistrationNonGooglePlay(Device device) {
                this.token = device.token;
                this.os = device.os;
            }
        }

        class DeviceTokenRegistration {
            public Boolean deliver_status_notifications;
            public String token;
            public String os;

            DeviceTokenRegistration(Device device) {
                this.deliver_status_notifications = device.deliver_status_notifications;
                this.token = device.token;
                this.os = device.os;
            }
        }
    }

    /**
     * Creation sends only name, latitude, longitude and radius, while FenceSend below sends the
     * entire Fence model.
     */
    static class FenceAdd {
        public final Special fence;

        FenceAdd(Fence fence) {
            this.fence = new Special(fence);
        }

        class Special {
            public final String name;
            public final String latitude;
            public final String longitude;
            /**
             * Stored as a primitive int, so the key is always present in the body.
             */
            public final int radius;

            Special(Fence fence) {
                this.name = fence.name;
                this.latitude = fence.latitude;
                this.longitude = fence.longitude;
                this.radius = fence.radius;
            }
        }
    }

    static class FenceSend {
        public final Fence fence;

        FenceSend(Fence fence) {
            this.fence = fence;
        }
    }

    static class GroupSend {
        public final Group group;

        GroupSend(Group group) {
            this.group = group;
        }
    }

    /**
     * Creation sends only name and ssid; NetworkSend sends the entire Network model.
     */
    static class NetworkAdd {
        public final Special network;

        NetworkAdd(Network network) {
            this.network = new Special(network);
        }

        class Special {
            public final String name;
            public final String ssid;

            Special(Network network) {
                this.name = network.name;
                this.ssid = network.ssid;
            }
        }
    }

    static class NetworkSend {
        public final Network network;

        NetworkSend(Network network) {
            this.network = network;
        }
    }

    /**
     * Creation sends only name and uuid; BeaconSend sends the entire Beacon model.
     */
    static class BeaconAdd {
        public final Special beacon;

        BeaconAdd(Beacon beacon) {
            this.beacon = new Special(beacon);
        }

        class Special {
            public final String name;
            public final String uuid;

            Special(Beacon beacon) {
                this.name = beacon.name;
                this.uuid = beacon.uuid;
            }
        }
    }

    static class BeaconSend {
        public final Beacon beacon;

        BeaconSend(Beacon beacon) {
            this.beacon = beacon;
        }
    }

    /**
     * The expand value is fixed to "favorites"; no constructor accepts another value.
     */
    static class FavoriteSend {
        public final List<Favorite> favorites;
        public final String expand;

        FavoriteSend(List<Favorite> favorites) {
            this.favorites = favorites;
            this.expand = "favorites";
        }
    }

    /**
     * The caller passes expand explicitly; there is no default constructor as in StatusSend.
     */
    static class StatusSendNoFingerprint {
        public final SpecialStatus status;
        public final String expand;

        StatusSendNoFingerprint(StatusNoFingerprint fingerprint, String expand) {
            this.status = new SpecialStatus(fingerprint);
            this.expand = expand;
        }

        class SpecialStatus {
            public final String status;
            /**
             * Object because it holds either an in/out pair or the model's own comment value,
             * depending on the status.
             */
            public final Object comment;
            public final boolean soft;

            SpecialStatus(StatusNoFingerprint fingerprint) {
                this.status = fingerprint.status;
                // Status must not be null, since equalsIgnoreCase is called on it. Any casing of
                // "toggle", such as "TOGGLE", sends an object with separate in and out comments
                // built from comment_in and comment_out. Every other status sends the plain
                // comment.
                if (fingerprint.status.equalsIgnoreCase("toggle")) {
                    this.comment = new StatusComment(fingerprint.comment_in, fingerprint.comment_out);
                } else {
                    this.comment = fingerprint.comment;
                }
                this.soft = fingerprint.soft;
            }
        }

        /**
         * The field names in and out become the keys of the nested comment object for toggle
         * statuses.
         */
        class StatusComment {
            String in;
            String out;

            StatusComment(String in, String out) {
                this.in = in;
                this.out = out;
            }
        }
    }

    static class StatusSend {
        public final SpecialStatus status;
        public final String expand;

        StatusSend(Status status, String expand) {
            this.status = new SpecialStatus(status);
            this.expand = expand;
        }

        /**
         * Without an explicit expand, the body asks for "changed_by_user".
         */
        StatusSend(Status status) {
            this.status = new SpecialStatus(status);
            expand = "changed_by_user";
        }

        class SpecialStatus {
            public final String status;
            public final String comment;
            public final boolean soft;

            /**
             * Unlike the no-fingerprint variant, the comment is always sent as a single string,
             * whatever the status value.
             */
            SpecialStatus(Status status) {
                this.status = status.status;
                this.comment = status.comment;
                this.soft = status.soft;
            }
        }
    }

    static class FutureSend {
        public final FutureSubObj future;
        public final String expand;

        /**
         * Same pattern as StatusSend: the one-argument constructor below defaults expand to
         * "changed_by_user".
         */
        FutureSend(Future future, String expand) {
            this.future = new FutureSubObj(future);
            this.expand = expand;
        }
        FutureSend(Future future) {
            this.future = new FutureSubObj(future);
            this.expand = "changed_by_user";
        }

        class FutureSubObj {
            String comment;
            String status;
            /**
             * A long copied directly from the model; its unit is whatever Future.apply_at uses.
             */
            long apply_at;

            FutureSubObj(Future future) {
                comment = future.comment;
                status = future.status;
                apply_at = future.apply_at;
            }
        }

    }

    /**
     * Update body that always includes both run_time and unsafe_after, unlike SafetySend, which
     * sends only one of them.
     */
    static class UpdateSafetySend {

        /**
         * Typed Object, but this constructor only ever stores a SendObject.
         */
        Object safety;

        UpdateSafetySend(Safety safety) {
            this.safety = new SendObject(safety);
        }

        class SendObject {
            String name;
            String group_id;
            String device_id;
            String run_time;
            String run_time_zone;
            Integer unsafe_after;
            String status;
            String wdays;

            SendObject(Safety safety) {
                this.name = safety.name;
                this.group_id = safety.group_id;
                this.device_id = safety.device_id;
                this.run_time = safety.run_time;
                this.run_time_zone = safety.run_time_zone;
                this.unsafe_after = safety.unsafe_after;
                this.status = safety.status;
                this.wdays = safety.wdays;
            }
        }
    }

    static class SafetySend {

        Object safety;

        SafetySend(Safety safety) {
            // A null unsafe_after selects the run-time shape and leaves unsafe_after out. Any
            // value, for example 30, selects the unsafe-after shape, and run_time is dropped even
            // if the model has one.
            if (safety.unsafe_after == null) {
                this.safety = new RunTimeObject(safety);
            } else {
                this.safety = new UnsafeAfterObject(safety);
            }
        }

        /**
         * Carries every copied safety field except run_time.
         */
        class UnsafeAfterObject {
            String name;
            String group_id;
            String device_id;
            Integer unsafe_after;
            String run_time_zone;
            String status;
            String wdays;

            UnsafeAfterObject(Safety safety) {
                this.name = safety.name;
                this.group_id = safety.group_id;
                this.device_id = safety.device_id;
                this.unsafe_after = safety.unsafe_after;
                this.run_time_zone = safety.run_time_zone;
                this.status = safety.status;
                this.wdays = safety.wdays;
            }
        }

        /**
         * Carries every copied safety field except unsafe_after.
         */
        class RunTimeObject {
            String name;
            String group_id;
            String device_id;
            String run_time;
            String run_time_zone;
            String status;
            String wdays;

            RunTimeObject(Safety safety) {
                this.name = safety.name;
                this.group_id = safety.group_id;
                this.device_id = safety.device_id;
                this.run_time = safety.run_time;
                this.run_time_zone = safety.run_time_zone;
                this.status = safety.status;
                this.wdays = safety.wdays;
            }
        }
    }
    
    /**
     * The user field holds one of four BaseUser shapes or a lang-only shape, chosen by
     * getUserToSend; expand is stored as given.
     */
    static class UserSend {

        Object user;
        String expand;
        
        UserSend(User user, String expand) {
            this.user = getUserToSend(user);
            this.expand = expand;
        }

        private boolean updateLangOnly(User user) {
            // A lang-only update requires id, email and name all null and lang set. Any of the
            // first three being set sends a full shape, and lang is then left out because no
            // BaseUser shape carries it.
            return user.id == null && user.email == null  && user.name == null && user.lang != null;
        }

        /**
         * Lang-only is checked first. After that, role_id decides between the role and no-role
         * shapes, and image_url decides whether the image key is included.
         */
        private Object getUserToSend(User user) {
            if (updateLangOnly(user)) {
                return new UpdateUserOnlyLang(user);
            } else if (user.role_id == null) {
                return getUserWithNoRole(user);
            } else {
                return getUserWithRole(user);
            }
        }

        /**
         * True for a null URL or one containing "avatar-temporary". An ordinary stored URL such as
         * one without that marker is left out of the body, while null or temporary values are
         * included.
         */
        private boolean shouldSendImageUrl(String imageUrl) {
            return imageUrl == null || imageUrl.contains("avatar-temporary");
        }

        private Object getUserWithNoRole(User user) {
            if (shouldSendImageUrl(user.image_url)) {
                return new UpdateUserWithImage(user);
            } else {
                return new BaseUser(user);
            }
        }

        private Object getUserWithRole(User user) {
            if (shouldSendImageUrl(user.image_url)) {
                return new UpdateUserWithRoleWithImage(user);
            } else {
                return new UpdateUserWithRole(user);
            }
        }

        /**
         * Sends phones and memberships under the keys phones_attributes and
         * memberships_attributes; the lists are referenced, not copied.
         */
        static class BaseUser {
            String name;
            String email;
            String details;
            List<Phone> phones_attributes;
            List<Membership> memberships_attributes;

            BaseUser(User user) {
                this.name = user.name;
                this.email = user.email;
                this.details = user.details;
                this.phones_attributes = user.phones;
                this.memberships_attributes = user.memberships;
            }
        }

        static class UpdateUserOnlyLang {
            String lang;

            UpdateUserOnlyLang(User user) {
                this.lang = user.lang;
            }
        }

        /**
         * Adds image_url to the base fields; used when there is no role_id and shouldSendImageUrl
         * is true.
         */
        static class UpdateUserWithImage extends BaseUser {
            String image_url;

            UpdateUserWithImage(User user) {
                super(user);
                this.image_url = user.image_url;
            }
        }

        static class UpdateUserWithRole extends BaseUser {
            String role_id;

            UpdateUserWithRole(User user) {
                super(user);
                this.role_id = user.role_id;
            }
        }

        /**
         * Adds both role_id and image_url; used when role_id is set and shouldSendImageUrl is
         * true.
         */
        static class UpdateUserWithRoleWithImage extends BaseUser {
            String role_id;
            String image_url;

            UpdateUserWithRoleWithImage(User user) {
                super(user);
                this.role_id = user.role_id;
                this.image_url = user.image_url;
            }
        }
    }


    static class CompanySend {
        /**
         * Company and User here resolve to the inner classes below, not the imported models,
         * because member types shadow imports inside this class body.
         */
        public final Company company;
        public final Object user;

        CompanySend(String name, String userName, String email, String password, String lang) {
            this.company = new Company(name);
            // A null lang sends a user object with no lang key at all; any non-null lang selects
            // the shape that includes it.
            if (lang == null) {
                this.user = new User(userName, email, password);
            } else {
                this.user = new UserWithLang(userName, email, password, lang);
            }
        }

        /**
         * Same fields as the inner User plus lang; the password is stored as passed in.
         */
        class UserWithLang {
            String user_name;
            String email;
            String password;
            String lang;

            UserWithLang(String user_name, String email, String password, String lang) {
                this.user_name = user_name;
                this.email = email;
                this.password = password;
                this.lang = lang;
            }
        }

        class User {
            String user_name;
            String email;
            String password;

            User(String user_name, String email, String password) {
                this.user_name = user_name;
                this.email = email;
                this.password = password;
            }
        }

        /**
         * Only the company name is sent when creating a company.
         */
        class Company {
            String name;

            Company(String name) {
                this.name = name;
            }
        }
    }

    static class FollowUserList {
        List<String> user_ids;

        /**
         * The ids are copied into a new list, so later changes to the caller's list do not affect
         * this body; a null list makes addAll throw NullPointerException.
         */
        FollowUserList(List<String> list) {
            user_ids = new ArrayList<>();
            user_ids.addAll(list);
        }
    }
}
