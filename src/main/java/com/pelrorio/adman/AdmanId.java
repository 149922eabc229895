package com.pelrorio.adman;

/**
 * адрес запроса на рекламу в зависимости от источника
 * продоставляет пару параметров: siteId, playerId на движке Pelrorio
 * -- или siteId, zoneId для Mail.ru
 */
public class AdmanId {

    //идентификатор площадки
    public final Integer siteId;
    //идентификатор зоны внутри площадки
    public final Integer zoneId;
    //индентификатор плеера
    public final Integer playerId;

    /**
     * Any field may be null, meaning that parameter is not sent. The factories below fill only the
     * fields they name.
     */
    private AdmanId(Integer siteId, Integer zoneId, Integer playerId) {
        this.siteId = siteId;
        this.zoneId = zoneId;
        this.playerId = playerId;
    }

    /**
     * Returns a new id: parameters set in other win, missing ones are taken from this id
     */
    public AdmanId merge(AdmanId other) {
        // A non-null field in other wins. Example: siteAndPlayerId(5, 7).merge(zoneId(3)) gives
        // site 5, zone 3, player 7. other must not be null.
        Integer siteId = (other.siteId != null) ? other.siteId : this.siteId;
        Integer zoneId = (other.zoneId != null) ? other.zoneId : this.zoneId;
        Integer playerId = (other.playerId != null) ? other.playerId : this.playerId;
        return new AdmanId(siteId, zoneId, playerId);
    }

    /**
     * Ad request to Pelrorio Ad Server,
     * @param siteId - идентификатор самой площадки в AdSrv
     * @param playerId - идентификатор плеера внутри площадки
     */
    public static AdmanId siteAndPlayerId(int siteId, int playerId) {
        // Zone is left null. AdSource puts siteId and playerId into the URL path.
        return new AdmanId(siteId, null, playerId);
    }

    /**
     * Ad request to Mail.ru Ad Server
     * @param siteId - идентификатор площадки в сервере Mail.ru
     * @param siteZoneId - зона внутри площадки
     */
    public static AdmanId siteAndZoneId(int siteId, int siteZoneId) {
        // Player is left null. MailRuSource sends siteId and zoneId as query parameters.
        return new AdmanId(siteId, siteZoneId, null);
    }

    /**
     * Only siteId param
     */
    public static AdmanId siteId(int siteId) {
        return new AdmanId(siteId, null, null);
    }

    /**
     * Only siteZoneId param
     */
    public static AdmanId zoneId(int siteZoneId) {
        return new AdmanId(null, siteZoneId, null);
    }

    /**
     * Only playerId param
     */
    public static AdmanId playerId(int playerId) {
        return new AdmanId(null, null, playerId);
    }
}
