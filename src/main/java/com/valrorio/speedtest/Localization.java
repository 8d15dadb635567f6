/*
 * The app's six languages and the table that translates every text the code passes to `tr` or
 * `Localization.t`. The code writes its texts in Russian or English; each row holds such a text,
 * then the same text in each language of CODES, in that order. A null cell means the text is
 * already in that language. The language in force is the one stored under `language` in the
 * `dsvl_speedtest` preferences, or, for "auto", the device's own when it is one of the six, else
 * English.
 */
package com.valrorio.speedtest;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A holder of static members only: the private constructor below keeps it from being instantiated,
 * and the lookup map is filled once when the class is first initialized.
 */
final class Localization {
    /**
     * The position of each code fixes its column in every TABLE row as position + 1, because
     * column 0 is the lookup text. For example, "de" at position 4 reads column 5. Reordering or
     * inserting here without moving the matching cell in every row would hand out the wrong
     * language.
     */
    static final String[] CODES = {"en", "uk", "ru", "pl", "de", "es"};
    /**
     * NAMES[i] is the name of the language CODES[i], written in that language, so the two arrays
     * must keep the same length and order.
     */
    static final String[] NAMES = {"English", "Українська", "Русский", "Polski", "Deutsch", "Español"};

    /**
     * Every row needs seven cells: the lookup text plus one per entry of CODES. A shorter row
     * throws ArrayIndexOutOfBoundsException in `t` for the missing columns. Lookup texts match
     * only exactly, with leading spaces and trailing punctuation included. That is why "Cancel"
     * and "Отмена", or "Version " and "Версия ", are separate rows even though they translate
     * alike.
     */
    private static final String[][] TABLE = {
        {" Mbps", null, " Мбіт/с", " Мбит/с", " Mb/s", " Mbit/s", " Mbps"},
        {" is ready to install.", null, " готова до встановлення.", " готова к установке.", " jest gotowa do instalacji.", " ist bereit zur Installation.", " está lista para instalarse."},
        {" ms", null, " мс", " мс", " ms", " ms", " ms"},
        {"-- Mbps", null, "-- Мбіт/с", "-- Мбит/с", "-- Mb/s", "-- Mbit/s", "-- Mbps"},
        {"Available update: ", null, "Доступне оновлення: ", "Доступно обновление: ", "Dostępna aktualizacja: ", "Verfügbares Update: ", "Actualización disponible: "},
        {"Below 480p", null, "Нижче 480p", "Ниже 480p", "Poniżej 480p", "Unter 480p", "Por debajo de 480p"},
        {"Buffer: --    Score: --", null, "Буфер: --    Оцінка: --", "Буфер: --    Оценка: --", "Bufor: --    Wynik: --", "Pufferung: --    Bewertung: --", "Búfer: --    Puntuación: --"},
        {"Cancel", null, "Скасувати", "Отмена", "Anuluj", "Abbrechen", "Cancelar"},
        {"Client is up to date", null, "У вас остання версія застосунку", "У вас последняя версия приложения", "Aplikacja jest aktualna", "Die App ist auf dem neuesten Stand", "La aplicación está actualizada"},
        {"DOWNLOAD TEST", null, "ТЕСТ ЗАВАНТАЖЕННЯ", "ТЕСТ ЗАГРУЗКИ", "TEST POBIERANIA", "DOWNLOAD-TEST", "PRUEBA DE DESCARGA"},
        {"Deletion failed", null, "Не вдалося видалити дані", "Не удалось удалить данные", "Nie udało się usunąć danych", "Löschen fehlgeschlagen", "No se pudieron eliminar los datos"},
        {"HTTPS required", null, "Потрібне з’єднання HTTPS", "Требуется соединение HTTPS", "Wymagane jest połączenie HTTPS", "HTTPS erforderlich", "Se requiere HTTPS"},
        {"Incomplete video segment", null, "Неповний відеосегмент", "Неполный видеосегмент", "Niekompletny segment wideo", "Unvollständiges Videosegment", "Segmento de vídeo incompleto"},
        {"Install", null, "Встановити", "Установить", "Zainstaluj", "Installieren", "Instalar"},
        {"LATEST RESULT", null, "ОСТАННІЙ РЕЗУЛЬТАТ", "ПОСЛЕДНИЙ РЕЗУЛЬТАТ", "OSTATNI WYNIK", "LETZTES ERGEBNIS", "ÚLTIMO RESULTADO"},
        {"Later", null, "Пізніше", "Позже", "Później", "Später", "Más tarde"},
        {"No tests yet.", null, "Тестів ще немає.", "Тестов пока нет.", "Nie ma jeszcze testów.", "Noch keine Tests.", "Aún no hay pruebas."},
        {"PING TEST", null, "ТЕСТ ПІНГУ", "ТЕСТ ПИНГА", "TEST PINGU", "PING-TEST", "PRUEBA DE PING"},
        {"Response too large", null, "Завелика відповідь сервера", "Слишком большой ответ сервера", "Zbyt duża odpowiedź serwera", "Serverantwort zu groß", "Respuesta del servidor demasiado grande"},
        {"SPEED TEST", null, "ТЕСТ ШВИДКОСТІ", "ТЕСТ СКОРОСТИ", "TEST PRĘDKOŚCI", "SPEEDTEST", "PRUEBA DE VELOCIDAD"},
        {"Server list unavailable", null, "Список серверів недоступний", "Список серверов недоступен", "Lista serwerów jest niedostępna", "Serverliste nicht verfügbar", "Lista de servidores no disponible"},
        {"Stop the test first", null, "Спершу зупиніть тест", "Сначала остановите тест", "Najpierw zatrzymaj test", "Stoppen Sie zuerst den Test", "Detenga primero la prueba"},
        {"TEST HISTORY", null, "ІСТОРІЯ ТЕСТІВ", "ИСТОРИЯ ТЕСТОВ", "HISTORIA TESTÓW", "TESTVERLAUF", "HISTORIAL DE PRUEBAS"},
        {"Test failed: ", null, "Помилка тесту: ", "Ошибка теста: ", "Błąd testu: ", "Test fehlgeschlagen: ", "Error en la prueba: "},
        {"Test server", null, "Сервер для тесту", "Сервер для теста", "Serwer testowy", "Testserver", "Servidor de prueba"},
        {"Test stopped", null, "Тест зупинено", "Тест остановлен", "Test zatrzymany", "Test gestoppt", "Prueba detenida"},
        {"Total Tests", null, "Усього тестів", "Всего тестов", "Łącznie testów", "Tests insgesamt", "Total de pruebas"},
        {"UPLOAD TEST", null, "ТЕСТ ВИВАНТАЖЕННЯ", "ТЕСТ ОТДАЧИ", "TEST WYSYŁANIA", "UPLOAD-TEST", "PRUEBA DE SUBIDA"},
        {"Update available", null, "Доступне оновлення", "Доступно обновление", "Dostępna aktualizacja", "Update verfügbar", "Actualización disponible"},
        {"Update check unavailable", null, "Перевірка оновлень недоступна", "Проверка обновлений недоступна", "Sprawdzanie aktualizacji jest niedostępne", "Suche nach Updates nicht verfügbar", "Comprobación de actualizaciones no disponible"},
        {"Update rejected: ", null, "Оновлення відхилено: ", "Обновление отклонено: ", "Aktualizacja odrzucona: ", "Update abgelehnt: ", "Actualización rechazada: "},
        {"Upload rejected", null, "Сервер відхилив вивантаження", "Сервер отклонил отдачу данных", "Serwer odrzucił wysyłanie", "Upload abgelehnt", "Subida rechazada"},
        {"VIDEO TEST", null, "ВІДЕОТЕСТ", "ВИДЕОТЕСТ", "TEST WIDEO", "VIDEOTEST", "PRUEBA DE VÍDEO"},
        {"Version ", null, "Версія ", "Версия ", "Wersja ", "Version ", "La versión "},
        {"Video test failed", null, "Не вдалося виконати відеотест", "Не удалось выполнить видеотест", "Test wideo nie powiódł się", "Videotest fehlgeschlagen", "La prueba de vídeo ha fallado"},
        {"Автоматически", "Automatic", "Автоматично", null, "Automatycznie", "Automatisch", "Automático"},
        {"Бесплатно, без рекламы. Тесты расходуют интернет-трафик: стандартный — до 16 ГиБ, короткий — до 256 МиБ. Стоимость зависит от вашего тарифа.", "Free, with no ads. Tests use internet traffic: a standard test up to 16 GiB, a short one up to 256 MiB. The cost depends on your tariff.", "Безкоштовно, без реклами. Тести витрачають інтернет-трафік: стандартний — до 16 ГіБ, короткий — до 256 МіБ. Вартість залежить від вашого тарифу.", null, "Bezpłatnie i bez reklam. Testy zużywają transfer internetowy: test standardowy do 16 GiB, krótki do 256 MiB. Koszt zależy od Twojej taryfy.", "Kostenlos und werbefrei. Tests verbrauchen Datenvolumen: ein Standardtest bis zu 16 GiB, ein kurzer bis zu 256 MiB. Die Kosten hängen von Ihrem Tarif ab.", "Gratis y sin anuncios. Las pruebas consumen tráfico de internet: una estándar, hasta 16 GiB; una corta, hasta 256 MiB. El coste depende de su tarifa."},
        {"Версия ", "Version ", "Версія ", null, "Wersja ", "Version ", "Versión "},
        {"Видеотест", "Video test", "Відеотест", null, "Test wideo", "Videotest", "Prueba de vídeo"},
        {"Время", "Time", "Час", null, "Czas", "Zeit", "Hora"},
        {"Выбрать сервер", "Choose server", "Вибрати сервер", null, "Wybierz serwer", "Server auswählen", "Elegir servidor"},
        {"Готов к измерению", "Ready to measure", "Готово до вимірювання", null, "Gotowe do pomiaru", "Bereit zur Messung", "Listo para medir"},
        {"Данные удалены", "Data deleted", "Дані видалено", null, "Dane zostały usunięte", "Daten gelöscht", "Datos eliminados"},
        {"Джиттер", "Jitter", "Джитер", null, "Jitter", "Jitter", "Jitter"},
        {"Загрузка", "Download", "Завантаження", null, "Pobieranie", "Download", "Descarga"},
        {"Задержка HTTP", "HTTP latency", "Затримка HTTP", null, "Opóźnienie HTTP", "HTTP-Latenz", "Latencia HTTP"},
        {"Задержка под нагрузкой: —", "Loaded latency: —", "Затримка під навантаженням: —", null, "Opóźnienie pod obciążeniem: —", "Latenz unter Last: —", "Latencia con carga: —"},
        {"Задержка", "Latency", "Затримка", null, "Opóźnienie", "Latenz", "Latencia"},
        {"Закрыть", "Close", "Закрити", null, "Zamknij", "Schließen", "Cerrar"},
        {"Измерение скорости загрузки и отдачи, задержки и качества соединения. История измерений и оценка соединения для видео.", "Measures download and upload speed, latency and connection quality. Keeps a history of measurements and rates the connection for video.", "Вимірювання швидкості завантаження та вивантаження, затримки та якості з’єднання. Історія вимірювань і оцінка з’єднання для відео.", null, "Pomiar prędkości pobierania i wysyłania, opóźnienia oraz jakości połączenia. Historia pomiarów i ocena połączenia pod kątem wideo.", "Misst Download- und Upload-Geschwindigkeit, Latenz und Verbindungsqualität. Mit Messverlauf und Bewertung der Verbindung für Video.", "Mide la velocidad de descarga y subida, la latencia y la calidad de la conexión. Guarda un historial de mediciones y evalúa la conexión para vídeo."},
        {"Измеряем задержку", "Measuring latency", "Вимірюємо затримку", null, "Mierzenie opóźnienia", "Latenz wird gemessen", "Midiendo la latencia"},
        {"История измерений", "Test history", "Історія вимірювань", null, "Historia pomiarów", "Messverlauf", "Historial de mediciones"},
        {"КАЧЕСТВО ВИДЕО", "VIDEO QUALITY", "ЯКІСТЬ ВІДЕО", null, "JAKOŚĆ WIDEO", "VIDEOQUALITÄT", "CALIDAD DE VÍDEO"},
        {"Конфиденциальность и методика", "Privacy and methodology", "Конфіденційність і методика", null, "Prywatność i metodologia", "Datenschutz und Methodik", "Privacidad y metodología"},
        {"Мбит/с", "Mbps", "Мбіт/с", null, "Mb/s", "Mbit/s", "Mbps"},
        {"Меню приложения", "App menu", "Меню застосунку", null, "Menu aplikacji", "App-Menü", "Menú de la aplicación"},
        {"Напишите на info@en-com.net", "Write to info@en-com.net", "Напишіть на info@en-com.net", null, "Napisz na adres info@en-com.net", "Schreiben Sie an info@en-com.net", "Escriba a info@en-com.net"},
        {"Начать тест", "Start test", "Почати тест", null, "Rozpocznij test", "Test starten", "Iniciar prueba"},
        {"Не принимаю", "Decline", "Не приймаю", null, "Nie akceptuję", "Ablehnen", "Rechazar"},
        {"Не удалось выполнить тест", "Test could not be completed", "Не вдалося виконати тест", null, "Nie udało się przeprowadzić testu", "Test konnte nicht abgeschlossen werden", "No se pudo completar la prueba"},
        {"Не удалось открыть соглашение", "Could not open the agreement", "Не вдалося відкрити угоду", null, "Nie udało się otworzyć umowy", "Vereinbarung konnte nicht geöffnet werden", "No se pudo abrir el acuerdo"},
        {"Не указан", "Not set", "Не вказано", null, "Nie ustawiono", "Nicht festgelegt", "Sin definir"},
        {"Нет приложения для открытия ссылки: ", "No app can open the link: ", "Немає застосунку, щоб відкрити посилання: ", null, "Brak aplikacji do otwarcia linku: ", "Keine App zum Öffnen des Links: ", "No hay ninguna aplicación para abrir el enlace: "},
        {"О приложении", "About", "Про застосунок", null, "O aplikacji", "Über die App", "Acerca de"},
        {"Обновления приложения", "App updates", "Оновлення застосунку", null, "Aktualizacje aplikacji", "App-Updates", "Actualizaciones de la aplicación"},
        {"Определяем сеть…", "Detecting your network…", "Визначаємо мережу…", null, "Wykrywanie sieci…", "Netzwerk wird erkannt…", "Detectando la red…"},
        {"Остановить", "Stop", "Зупинити", null, "Zatrzymaj", "Stoppen", "Detener"},
        {"Остановлен", "Stopped", "Зупинено", null, "Zatrzymano", "Gestoppt", "Detenido"},
        {"Отдача", "Upload", "Вивантаження", null, "Wysyłanie", "Upload", "Subida"},
        {"Отмена", "Cancel", "Скасувати", null, "Anuluj", "Abbrechen", "Cancelar"},
        {"Перед переходом остановите тест", "Stop the test before leaving", "Зупиніть тест, перш ніж перейти", null, "Zatrzymaj test, zanim przejdziesz dalej", "Stoppen Sie den Test, bevor Sie wechseln", "Detenga la prueba antes de salir"},
        {"Переустановите приложение или обратитесь на info@en-com.net.", "Reinstall the app or contact info@en-com.net.", "Перевстановіть застосунок або напишіть на info@en-com.net.", null, "Zainstaluj aplikację ponownie lub napisz na adres info@en-com.net.", "Installieren Sie die App neu oder wenden Sie sich an info@en-com.net.", "Reinstale la aplicación o escriba a info@en-com.net."},
        {"Поддержка: info@en-com.net", "Support: info@en-com.net", "Підтримка: info@en-com.net", null, "Pomoc: info@en-com.net", "Support: info@en-com.net", "Soporte: info@en-com.net"},
        {"Политика конфиденциальности", "Privacy policy", "Політика конфіденційності", null, "Polityka prywatności", "Datenschutzerklärung", "Política de privacidad"},
        {"Полный тест: 12 секунд на направление, до 16 ГиБ. Видеотест оценивает пропускную способность.", "Full test: 12 seconds per direction, up to 16 GiB. The video test rates your bandwidth for video.", "Повний тест: 12 секунд на напрямок, до 16 ГіБ. Відеотест оцінює пропускну здатність.", null, "Pełny test: 12 sekund na kierunek, do 16 GiB. Test wideo ocenia, czy przepustowość wystarcza do wideo.", "Vollständiger Test: 12 Sekunden pro Richtung, bis zu 16 GiB. Der Videotest bewertet Ihre Bandbreite für Video.", "Prueba completa: 12 segundos por sentido, hasta 16 GiB. La prueba de vídeo evalúa su ancho de banda para vídeo."},
        {"Пользовательское соглашение · 15.10.2026", "User agreement · 15.10.2026", "Угода користувача · 15.10.2026", null, "Umowa użytkownika · 15.10.2026", "Nutzungsvereinbarung · 15.10.2026", "Acuerdo de usuario · 15.10.2026"},
        {"Пользовательское соглашение", "User agreement", "Угода користувача", null, "Umowa użytkownika", "Nutzungsvereinbarung", "Acuerdo de usuario"},
        {"Принимаю", "Accept", "Приймаю", null, "Akceptuję", "Akzeptieren", "Aceptar"},
        {"Разработчик: studio.example\nИздатель: ТОВ «Пример»\nВладелец: Иван Петренко\nУкраина", "Developer: studio.example\nPublisher: TOV «Pryklad»\nOwner: Ivan Petrenko\nUkraine", "Розробник: studio.example\nВидавець: ТОВ «Приклад»\nВласник: Іван Петренко\nУкраїна", null, "Deweloper: studio.example\nWydawca: TOV «Pryklad»\nWłaściciel: Ivan Petrenko\nUkraina", "Entwickler: studio.example\nHerausgeber: TOV «Pryklad»\nInhaber: Ivan Petrenko\nUkraine", "Desarrollador: studio.example\nEditor: TOV «Pryklad»\nPropietario: Ivan Petrenko\nUcrania"},
        {"Регион определяется по настройкам, а не по местоположению.", "The region comes from the device settings, not from your location.", "Регіон визначається за налаштуваннями пристрою, а не за місцезнаходженням.", null, "Region jest ustalany na podstawie ustawień urządzenia, a nie lokalizacji.", "Die Region stammt aus den Geräteeinstellungen, nicht aus Ihrem Standort.", "La región se toma de los ajustes del dispositivo, no de su ubicación."},
        {"Регион устройства", "Device region", "Регіон пристрою", null, "Region urządzenia", "Geräteregion", "Región del dispositivo"},
        {"СЕРВЕР", "SERVER", "СЕРВЕР", null, "SERWER", "SERVER", "SERVIDOR"},
        {"Сайт: test.dsvl.net", "Website: test.dsvl.net", "Сайт: test.dsvl.net", null, "Strona: test.dsvl.net", "Website: test.dsvl.net", "Sitio web: test.dsvl.net"},
        {"Сервер", "Server", "Сервер", null, "Serwer", "Server", "Servidor"},
        {"Тест завершён", "Test complete", "Тест завершено", null, "Test zakończony", "Test abgeschlossen", "Prueba completada"},
        {"Тест скорости", "Speed test", "Тест швидкості", null, "Test prędkości", "Geschwindigkeitstest", "Prueba de velocidad"},
        {"Удалить мои данные", "Delete my data", "Видалити мої дані", null, "Usuń moje dane", "Meine Daten löschen", "Eliminar mis datos"},
        {"Удалить мои данные?", "Delete my data?", "Видалити мої дані?", null, "Usunąć moje dane?", "Meine Daten löschen?", "¿Eliminar mis datos?"},
        {"Удалить результаты и запись этой установки с сервера. При следующем использовании теста новые данные будут сохранены снова.", "Delete your results and the record of this installation from the server? New data will be saved again the next time you run a test.", "Видалити ваші результати та запис про цю інсталяцію із сервера? Коли ви наступного разу запустите тест, нові дані буде збережено знову.", null, "Usunąć Twoje wyniki i zapis tej instalacji z serwera? Przy następnym teście nowe dane zostaną zapisane ponownie.", "Ihre Ergebnisse und den Eintrag dieser Installation vom Server löschen? Beim nächsten Test werden wieder neue Daten gespeichert.", "¿Eliminar sus resultados y el registro de esta instalación del servidor? Los nuevos datos se volverán a guardar la próxima vez que realice una prueba."},
        {"Удалить", "Delete", "Видалити", null, "Usuń", "Löschen", "Eliminar"},
        {"Язык и регион", "Language and region", "Мова та регіон", null, "Język i region", "Sprache und Region", "Idioma y región"},
        {"↑ Отдача", "↑ Upload", "↑ Вивантаження", null, "↑ Wysyłanie", "↑ Upload", "↑ Subida"},
        {"↓ Загрузка", "↓ Download", "↓ Завантаження", null, "↓ Pobieranie", "↓ Download", "↓ Descarga"},
    };
    /**
     * Maps column 0 of each row to the whole row. It is written only during static initialization,
     * and afterwards only `get` is called on it.
     */
    private static final Map<String, String[]> ROWS = new HashMap<>();
    static {
        // `put` replaces any earlier row with the same lookup text. If a lookup text appeared
        // twice, only the later row would take effect.
        for (String[] row : TABLE) ROWS.put(row[0], row);
    }

    private Localization() {}

    /** The base context with its resources in the language in force. */
    static Context configure(Context base) {
        // Works on a copy, so the configuration object held by the base context's resources is
        // left as it was.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // The locale carries only the language code, with no country. Resources are therefore
        // chosen by language alone: for example "uk" yields a locale with an empty country.
        configuration.setLocale(new Locale(language(base)));
        // The returned context is a new one, and the base keeps its own locale. The language is
        // read at this moment, so a later change to the stored preference takes effect only
        // through another call to `configure`.
        return base.createConfigurationContext(configuration);
    }

    /** The code of the language in force, always one of CODES. */
    static String language(Context context) {
        // Read from preferences on every call, including each `t` lookup, so a new stored value
        // applies to the next lookup. When nothing is stored, the default "auto" is returned.
        String chosen = context.getSharedPreferences("dsvl_speedtest", Context.MODE_PRIVATE).getString("language", "auto");
        // A stored value counts only when it equals one of CODES exactly. "auto", a code outside
        // the six such as "fr", or a different case such as "EN" all fall through to the device
        // language.
        if (index(chosen) >= 0) return chosen;
        // Uses the first device locale, not this app's configured one. For example, a device set
        // to Ukrainian in Ukraine gives "uk".
        String device = deviceLocale().getLanguage();
        // A device language outside CODES, such as French, gives English, so the result is always
        // a valid index into the table's columns.
        return index(device) >= 0 ? device : "en";
    }

    /** The device's region code from its settings, or empty when none is set. */
    static String region() {
        // Independent of the language chosen in the app: an app switched to German on a device set
        // to English (United States) still returns "US".
        return deviceLocale().getCountry();
    }

    /** The text in the language in force; a text the table does not hold comes back as given. */
    static String t(Context context, String text) {
        // A text with no row returns null here. A null text also finds nothing, because HashMap
        // accepts a null key, so it comes back as null.
        String[] row = ROWS.get(text);
        if (row == null) return text;
        // `language` only returns codes in CODES, so `index` is at least 0 here and the column is
        // between 1 and 6. For example, "pl" has index 3 and reads column 4, so "Cancel" becomes
        // "Anuluj".
        String value = row[index(language(context)) + 1];
        // A null cell returns the lookup text itself. For example, "Cancel" with language "en"
        // reads column 1, which is null, and gives "Cancel"; "Мбит/с" with "ru" reads column 3,
        // which is null, and gives "Мбит/с".
        return value == null ? text : value;
    }

    /**
     * Reads the system-wide resources rather than a context, so a configuration applied through
     * `configure` never changes what this returns.
     */
    private static Locale deviceLocale() {
        // Index 0 is the device's top-priority locale; any further locales in the device's list
        // are ignored.
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /**
     * Returns the position of `code` in CODES, or -1 when it is absent, which is the case for
     * "auto" and for any code outside the six.
     */
    private static int index(String code) {
        // A linear search over the six codes with case-sensitive `equals`. A null `code` never
        // matches, because `equals(null)` is false, so it yields -1.
        for (int index = 0; index < CODES.length; index++) if (CODES[index].equals(code)) return index;
        return -1;
    }
}
