// Seed data for the stand-in book service (BookService.java), used by runs and tests on this machine:
// users, books (with the chapter texts of the generated EPUBs), ownership, discount codes,
// notifications, the address table and the dictionary. All of it is fictional, written for this stand-in.
package bookservice;

import bookservice.BookService.Book;
import bookservice.BookService.User;
import org.json.JSONObject;

final class Seed {
    private Seed() {}

    static final String E1 = "5e1f0c2a-0000-4000-8000-000000000001"; // Havet ved Lindesnes (e-book)
    static final String E2 = "5e1f0c2a-0000-4000-8000-000000000002"; // Fjellvandreren (e-book)
    static final String E3 = "5e1f0c2a-0000-4000-8000-000000000003"; // Kaffe og kode (e-book, no sample)
    static final String E4 = "5e1f0c2a-0000-4000-8000-000000000004"; // Nattoget til Bodø (e-book, store only)
    static final String A1 = "5e1f0c2a-0000-4000-8000-000000000005"; // Stemmer fra nordlys (audiobook)
    static final String A2 = "5e1f0c2a-0000-4000-8000-000000000006"; // Sagaen om Rigmor (audiobook, store only)

    static void populate(BookService s) throws Exception {
        String[][] havet = {
            {"Fyret",
             "Fyret på Lindesnes har stått ytterst mot havet i mer enn tre hundre år. Anne kom dit en grå morgen i oktober, med en koffert i hver hånd og et brev i lommen som hun ennå ikke hadde åpnet. Vinden tok tak i kåpen hennes da hun gikk opp den bratte stien fra parkeringsplassen.",
             "Fyrvokteren het Tobias og var eldre enn hun hadde trodd. Han tok imot henne i døren uten å si stort, men han hadde satt på kaffe, og på bordet sto en tallerken med vafler. «Du får rommet mot vest», sa han. «Der ser du havet når du våkner.»",
             "Om kvelden satt hun ved vinduet og så lyset fra fyret feie over vannet. Hvert sjette sekund kom det tilbake, like sikkert som et hjerteslag. Hun tok fram brevet, holdt det mot lampen og la det så tilbake i lommen."},
            {"Stormen",
             "Tre dager senere kom stormen. Bølgene slo inn over svabergene, og skumsprøyten sto høyt opp mot fyrlykta. Tobias gikk ute i regnet og sjekket fortøyningene på båten, mens Anne holdt døren for at den ikke skulle blåse opp.",
             "Strømmen gikk ved midnatt. De tente parafinlamper og satt på kjøkkenet mens huset knirket rundt dem. Tobias fortalte om vinteren i 1962, da en fiskeskøyte fra Egersund hadde gått på grunn like nedenfor fyret, og om hvordan de hadde fått alle mann i land.",
             "«Havet gir, og havet tar», sa han. «Men det sier alltid fra først. Man må bare lære seg å høre etter.» Anne tenkte på brevet og på alt hun ikke hadde hørt etter, den gangen det kanskje hadde vært mulig."},
            {"Brevet",
             "Da stormen hadde lagt seg, var lufta klar og kald. Anne gikk ned til fjæra og satte seg på en stein der tangen lå i tykke ranker etter natten. Hun åpnet brevet til slutt.",
             "Det var fra moren, skrevet mange år tidligere og aldri sendt. Skriften var ujevn, som om den var skrevet i hast eller i sorg. Den handlet om en sommer på Lindesnes, om en ung fyrvokter og om en beslutning som hadde forandret alt.",
             "Anne ble sittende lenge. Da hun endelig gikk opp igjen til fyret, sto Tobias i døren og ventet. Hun rakte ham brevet uten et ord, og han leste det mens havet skvulpet stille mot berget nedenfor."}};
        String[][] fjell = {
            {"Første dag",
             "Jeg startet fra Finse tidlig om morgenen, før toget hadde rukket å forsvinne bak neste sving. Sekken veide nitten kilo, og jeg hadde lovet meg selv at den skulle bli lettere for hver dag. Stien mot Hardangerjøkulen var våt etter nattens regn.",
             "De første timene gikk jeg alene, med bare lyden av støvlene mot steinen og en og annen rype som lettet fra lyngen. Vardene sto med jevne mellomrom, stablet av folk som hadde gått her før meg, og jeg tok meg i å telle dem.",
             "Ved middagstid satte jeg meg ved et lite vann og kokte kaffe på primusen. Isen lå fremdeles i kantene, selv om det var juli. Jeg tenkte at det er få steder der tiden går så sakte som på fjellet, og få steder der det føles så riktig."},
            {"Tåken",
             "Neste morgen våknet jeg til tåke. Den lå så tett at jeg knapt så teltduken rundt meg. Jeg pakket sammen i ro og mak og ventet, for den første regelen på fjellet er at man ikke går seg bort av utålmodighet.",
             "Ved ellevetiden løftet tåken seg litt, nok til at jeg kunne se neste varde. Jeg gikk fra varde til varde med kart og kompass i hånden. En gang hørte jeg bjeller, og plutselig sto en saueflokk rundt meg, like overrasket som jeg.",
             "Om ettermiddagen nådde jeg en hytte. Der satt et eldre ektepar fra Voss og spilte kort. De hadde gått denne ruten hver sommer i førti år, fortalte de, og de hadde aldri gått den likt to ganger."},
            {"Utsikten",
             "Den siste dagen var himmelen blå fra morgenen av. Jeg gikk opp på en topp som ikke hadde noe navn på kartet, bare en høyde: 1683 meter. Derfra så jeg breen ligge hvit og rolig i sør, og vidda bølge seg mot øst så langt øyet rakk.",
             "Jeg ble sittende i over en time. Det var ingen lyd, ikke engang vind. Jeg tenkte på alle som hadde stått her før meg og alle som ville komme etter, og på at fjellet ikke brydde seg om noen av oss.",
             "Så gikk jeg ned mot dalen, der veien og bussen og resten av verden ventet. Sekken var lettere nå, akkurat som jeg hadde lovet meg selv. Noe annet var blitt tyngre, men på en god måte."}};
        String[][] kode = {
            {"Hvorfor programmere?",
             "Et dataprogram er en oppskrift. Akkurat som en oppskrift på boller forteller deg hva du skal gjøre, og i hvilken rekkefølge, forteller et program datamaskinen hva den skal gjøre. Forskjellen er at datamaskinen aldri gjetter. Den gjør nøyaktig det du skriver, verken mer eller mindre.",
             "Mange tror at programmering handler om matematikk. Noen ganger gjør det det, men oftere handler det om å dele et stort problem opp i små biter som hver for seg er enkle å løse. Det er en ferdighet man har nytte av langt utenfor datamaskinen.",
             "I denne boka skal vi lære det grunnleggende, en kopp kaffe om gangen. Hvert kapittel er kort nok til at du rekker det i en lunsjpause, og hvert kapittel slutter med en liten oppgave du kan prøve selv."},
            {"Variabler og løkker",
             "En variabel er en boks med et navn på. Du kan legge noe i boksen, se hva som ligger der, og bytte det ut med noe annet. Hvis du skriver at antall kopper er tre, og senere at antall kopper er antall kopper pluss én, ligger det fire i boksen.",
             "En løkke lar deg gjøre det samme mange ganger uten å skrive det mange ganger. Tenk deg at du skal skjenke kaffe til ti kolleger. I stedet for å skrive «skjenk en kopp» ti ganger, skriver du «gjør dette ti ganger: skjenk en kopp».",
             "Oppgave: Skriv ned, med vanlige ord, en oppskrift på hvordan du lager kaffe om morgenen. Bruk minst én variabel og én løkke. Du vil bli overrasket over hvor mange steg det egentlig er."}};
        String[][] nattog = {
            {"Avgang Trondheim",
             "Nattoget til Bodø gikk fra Trondheim sentralstasjon klokken 23.34. Politioverbetjent Sara Nilsen hadde sovevogn, kupé nummer sju, og hun hadde tenkt å sove hele veien. Hun hadde ferie, for første gang på to år.",
             "I korridoren møtte hun en mann i grå frakk som bar på en stresskoffert med en kjetting rundt håndleddet. Han nikket kort og forsvant inn i kupé nummer åtte. Sara la merke til det uten å tenke mer over det. Det var tross alt ferie.",
             "Toget rullet nordover gjennom mørket. Ved Steinkjer sov hun. Ved Grong våknet hun av at noen banket på veggen fra kupé nummer åtte, tre harde slag, og så ble det stille."},
            {"Mo i Rana",
             "Da toget sto på Mo i Rana klokken halv seks om morgenen, var kupé nummer åtte tom. Frakken hang på kroken, men mannen og kofferten var borte. Konduktøren hevdet bestemt at ingen hadde gått av toget underveis.",
             "Sara ringte sjefen sin i Trondheim. «Du har ferie», sa han. «Jeg vet det», svarte hun, «men noen har forsvunnet fra et tog i fart, og jeg er den eneste politikvinnen om bord.» Han sukket og ba henne holde ham oppdatert.",
             "Hun begynte med passasjerlisten. Det var tjueni reisende i sovevognene, og alle hadde billett til Bodø. Alle unntatt én, som hadde betalt for hele strekningen, men oppgitt Mo i Rana som endestasjon."}};

        add(s, book(E1, "978820300001", false, "Havet ved Lindesnes", "", new String[]{"Ingrid Solberg"}, "",
                new String[]{"Roman"}, "Skjønnlitteratur", "Fyrlykt Forlag", "2021-03-15", 199, 4.3, 0x2E5E8C, true,
                "<p>En roman om et fyr, en storm og et brev som aldri ble sendt.</p><p>Anne reiser til Lindesnes for å finne ut hvem moren egentlig var.</p>", havet));
        add(s, book(E2, "978820300002", false, "Fjellvandreren", "Tre dager over vidda", new String[]{"Per Haugland"}, "",
                new String[]{"Natur og friluftsliv", "Roman"}, "Skjønnlitteratur", "Vidde Forlag", "2019-06-01", 149, 3.9, 0x4C7A3A, true,
                "<p>En vandrer krysser Hardangervidda alene og finner mer enn han lette etter.</p>", fjell));
        add(s, book(E3, "978820300003", false, "Kaffe og kode", "En liten bok om å lære programmering", new String[]{"Marte Lie", "Jonas Berg"}, "",
                new String[]{"Data og teknologi"}, "Faglitteratur", "Bit Forlag", "2022-09-20", 249, 4.6, 0x8C5A2E, false,
                "<p>Lær det grunnleggende om programmering, en kopp kaffe om gangen.</p>", kode));
        add(s, book(E4, "978820300004", false, "Nattoget til Bodø", "", new String[]{"Eirik Dahl"}, "",
                new String[]{"Krim", "Roman"}, "Skjønnlitteratur", "Nordlandsbanen Forlag", "2023-02-01", 179, 4.0, 0x3A3A5E, true,
                "<p>En mann forsvinner fra et tog i fart. Politioverbetjent Sara Nilsen har ferie, men ikke lenge.</p>", nattog));
        add(s, book(A1, "978820300005", true, "Stemmer fra nordlys", "", new String[]{"Ingrid Solberg"}, "Lise Moen",
                new String[]{"Roman"}, "Skjønnlitteratur", "Fyrlykt Forlag", "2022-11-01", 229, 4.1, 0x6A2E8C, true,
                "<p>Fortellinger fra Nord-Norge, lest av Lise Moen.</p>", null));
        add(s, book(A2, "978820300006", true, "Sagaen om Rigmor", "", new String[]{"Knut Aasen"}, "Harald Berg",
                new String[]{"Historisk roman", "Roman"}, "Skjønnlitteratur", "Saga Lyd", "2020-04-12", 259, 3.7, 0x8C2E3A, true,
                "<p>Rigmor fra Valdres trosser både konge og kirke i denne historiske fortellingen.</p>", null));

        User ola = s.addUser("ola@example.com", "hemmelig1", "Ola", "Nordmann");
        ola.address = "Storgata 5 B"; ola.postnummer = "0150";
        ola.owned.put(E1, "purchase"); ola.owned.put(E2, "purchase"); ola.owned.put(A1, "purchase"); ola.owned.put(E3, "gift");
        ola.archived.add(E3);
        User kari = s.addUser("kari@example.com", "passord2", "Kari", "Nordmann");
        kari.address = "Bryggen 3"; kari.postnummer = "5003";
        kari.owned.put(E2, "purchase"); kari.owned.put(E3, "purchase"); kari.owned.put(A1, "discount");
        kari.archived.add(A1);

        s.discountCodes.put("NATTOG2024", E4);
        s.discountCodes.put("SOMMERBOK", E4);
        s.discountCodes.put("RIGMOR", A2);

        String b = s.base;
        welcome(s, ola, "101", 6);
        notify(s, ola, "102", "1", "Rabattkode: Nattoget til Bodø gratis", "Bruk koden NATTOG2024 under Rabattkode i menyen.",
                s.books.get(E4).isbn, "campaign", "<h1>Nattoget til Bodø</h1><p>Skriv inn koden <b>NATTOG2024</b> under Rabattkode, så blir boka din.</p><p><a href=\""
                        + b + "/files/" + E4 + "-sample.nacsm\">Les et utdrag</a></p>", 3);
        notify(s, ola, "103", "2", "Anbefalt for deg: Sagaen om Rigmor", "Hør et utdrag fra lydboka.",
                s.books.get(A2).isbn, "recommendation", "<h1>Sagaen om Rigmor</h1><p>Knut Aasens historiske roman, lest av Harald Berg.</p><p><a href=\""
                        + b + "/files/" + A2 + "-sample.nacsm\">Last ned utdrag</a></p>", 1);
        welcome(s, kari, "201", 10);
        notify(s, kari, "202", "2", "Anbefalt for deg: Havet ved Lindesnes", "Les et utdrag fra romanen.",
                s.books.get(E1).isbn, "recommendation", "<h1>Havet ved Lindesnes</h1><p>Ingrid Solbergs roman om et fyr og et brev.</p><p><a href=\""
                        + b + "/files/" + E1 + "-sample.epub\">Last ned utdrag</a></p>", 2);

        // postnummer -> {poststed, gatenavn, husnummer, oppgang}
        addr(s, "0150", "OSLO", "Storgata", "5", "B"); addr(s, "0150", "OSLO", "Storgata", "7", "");
        addr(s, "0562", "OSLO", "Thorvald Meyers gate", "12", "A");
        addr(s, "5003", "BERGEN", "Bryggen", "3", ""); addr(s, "5003", "BERGEN", "Strandkaien", "14", "C");
        addr(s, "7010", "TRONDHEIM", "Munkegata", "20", "");
        addr(s, "8006", "BODØ", "Storgata", "1", "");

        s.dictionary.put("nb:hav", "hav (substantiv, intetkjønn)\n1. stort, sammenhengende område med saltvann\n2. (overført) stor mengde: et hav av blomster");
        s.dictionary.put("nb:fyr", "fyr (substantiv, intetkjønn)\ntårn med sterkt lys som viser vei for skip om natten\n\nfyr (substantiv, hankjønn)\n(muntlig) mann, kar");
        s.dictionary.put("nb:storm", "storm (substantiv, hankjønn)\nsvært sterk vind, vindstyrke 10 på Beauforts skala");
        s.dictionary.put("nb:varde", "varde (substantiv, hankjønn)\nstabel av steiner som merker en sti eller et punkt i terrenget");
        s.dictionary.put("nb:tåke", "tåke (substantiv, hunkjønn/hankjønn)\nsky av små vanndråper som ligger nede ved bakken og hindrer utsikten");
        s.dictionary.put("nb:kaffe", "kaffe (substantiv, hankjønn)\ndrikk laget av brente og malte kaffebønner");
        s.dictionary.put("nb:løkke", "løkke (substantiv, hunkjønn/hankjønn)\n1. bøyd del av tau eller tråd\n2. (data) del av et program som gjentas");
        s.dictionary.put("nb:variabel", "variabel (substantiv, hankjønn)\n1. størrelse som kan endre verdi\n2. (data) navngitt plass i minnet der et program lagrer en verdi");
        s.dictionary.put("nb:nattog", "nattog (substantiv, intetkjønn)\ntog som går om natten, ofte med sovevogner");
        s.dictionary.put("nb:kupé", "kupé (substantiv, hankjønn)\navdelt rom i en jernbanevogn");
        s.dictionary.put("en:sea", "sea (noun)\nthe salt water that covers most of the earth's surface");
        s.dictionary.put("en:storm", "storm (noun)\nvery bad weather with strong winds and rain");
        s.dictionary.put("en:lighthouse", "lighthouse (noun)\na tower with a bright light that guides ships at night");
    }

    static Book book(String id, String isbn12, boolean audio, String title, String sub, String[] authors, String reader,
                     String[] genres, String litType, String publisher, String issued, int price, double rating, int rgb,
                     boolean excerpt, String productText, String[][] chapters) {
        Book k = new Book();
        k.id = id; k.isbn = isbn12 + isbnCheck(isbn12); k.audio = audio; k.title = title; k.sub = sub; k.authors = authors;
        k.reader = reader; k.genres = genres; k.literatureType = litType; k.publisher = publisher; k.issued = issued;
        k.price = price; k.rating = rating; k.rgb = rgb; k.hasExcerpt = excerpt; k.productText = productText; k.chapters = chapters;
        return k;
    }

    static char isbnCheck(String twelve) {
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (twelve.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        return (char) ('0' + (10 - sum % 10) % 10);
    }

    private static void add(BookService s, Book b) { s.books.put(b.id, b); }

    private static void addr(BookService s, String zip, String place, String street, String no, String block) {
        s.addresses.computeIfAbsent(zip, z -> new java.util.ArrayList<>()).add(new String[]{place, street, no, block});
    }

    static void welcome(BookService s, User u, String id, int daysAgo) throws Exception {
        notify(s, u, id, "0", "Velkommen til Ark e-bok", "Her er noen tips for å komme i gang.", "", "system",
                "<h1>Velkommen, " + BookService.esc(u.firstName.isEmpty() ? u.email : u.firstName) + "!</h1>"
                        + "<p>Bøkene du eier, finner du i biblioteket. Trykk på en bok for å lese eller lytte.</p>"
                        + "<p>Under Rabattkode i menyen kan du løse inn koder du har fått.</p>", daysAgo);
    }

    static void notify(BookService s, User u, String id, String cat, String alert, String summary, String isbn,
                       String origin, String html, int daysAgo) throws Exception {
        JSONObject n = new JSONObject().put("id", id).put("alert", alert).put("summary", summary).put("cat", cat)
                .put("origin", origin).put("html", html)
                .put("updated", System.currentTimeMillis() - daysAgo * 86_400_000L);
        if (!isbn.isEmpty()) n.put("isbn", isbn);
        u.notifications.add(n);
    }
}
