package com.pelrorio.adman;

import android.view.ViewGroup;

import com.pelrorio.adman.data.AdmanData;

/**
 * объект - player (аудио-плеер)
 * Общий интерфейс рекламного плеера AdMan
 * Коды аудио-плеера похожие на MediaPlayer
 */
public interface IAdman {

    /**
     * формат рекламы, передаётся в запросе параметром format
     */
    enum Format {

        ANY(1),
        SWIFT_SPONSOR(2),
        GAME_VIBE(3);

        /**
         * Sent as the "format" query parameter by AdSource.
         */
        public final int format;

        private Format(int format) {
            this.format = format;
        }

    }

    /**
     * тип рекламы; slotId - идентификатор слота в запросе
     */
    enum Type {

        ANY(1),
        AUDIO_ONLY(7),
        AUDIO_PLUS(6);

        /**
         * The numbers do not follow declaration order, so use slotId and never ordinal(). AdSource
         * puts it in the URL path.
         */
        public final int slotId;

        private Type(int slotId) {
            this.slotId = slotId;
        }

    }

    /**
     * доступные источники для запроса рекламы
     */
    enum Region {

        RU("x.adhost.example", "xs.adhost.example"),
        GLOBAL("x3.adhost.example", "xs3.adhost.example"),
        DEVELOP("x.dev.example", "xs.dev.example");

        public final String adHost;
        public final String statHost;

        private Region(String adHost, String statHost) {
            this.adHost = adHost;
            this.statHost = statHost;
        }
    }

    /**
     * AdmanActivity treats MISSING_AD and ERROR as final failures, PLAYBACK_COMPLETED as success,
     * and PLAYBACK_STARTED as the moment to hide its spinner.
     */
    enum AdmanState {

        /**
         * Начальная инициализация
         */
        INITIAL,
        /**
         * Идёт запрос рекламы
         */
        FETCHING_INFO,
        /**
         * Реклама получена и готова к воспроизведению
         */
        READY_FOR_PLAYBACK,
        /**
         * Рекламы для показа не найдено
         */
        MISSING_AD,
        /**
         * Играет вкладка
         */
        PLAYING,
        /**
         * Пауза на вкладке
         */
        PAUSED,
        /**
         * начало проигрывания
         */
        PLAYBACK_STARTED,
        /**
         * Проигрывание завершено
         */
        PLAYBACK_COMPLETED,

        /**
         * Ошибка
         */
        ERROR
    }

    /**
     * Receives player events. AdmanActivity implements it and acts only on stateChange.
     */
    interface AdmanListener {
        /**
         * изменение состояния плеера (см.выше AdmanState)
         * @param state - код состояния плеера
         */
        void stateChange(AdmanState state);

        /**
         * нажатие на баннер
         */
        void bannerTouched();

        /**
         * изменение позиции воспроизведения
         * @param position - текущая позиция
         * @param duration - длительность вкладки
         */
        void changeProgress(int position, int duration);

        /**
         * закрытие окна рекламирования
         */
        void onViewClosed();

    }

    boolean isAutoPlay();
    void setAutoPlay(boolean autoPlay);
    AdmanState getState();
    float getVolume();
    void setVolume(float volume);
    boolean canPrepare();
    boolean canPlay();
    boolean canShowBanner();
    void setUserId(String id);
    void prepare();
    void prepare(AdmanId id);
    void prepare(Format format);
    void prepare(Format format, Type type);
    void prepare(AdmanId id, Format format, Type type);
    void prepare(Type type);
    void play();
    void pause();
    void resume();
    void rewind();
    void stop();
    /**
     * Passed through to the ad request as the "preview" query parameter.
     */
    void setPreview(Integer preview);
    void showBannerInPlaceholder(ViewGroup placeholder);
    void closeBanner();
    void setListener(AdmanListener listener);
    AdmanData getData();
    void reset();
    int getPosition();
    int getDuration();
    void useAdFox(boolean useAdFox);
}
