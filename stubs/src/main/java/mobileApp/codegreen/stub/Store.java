// Stand-in for the app's server: the in-memory state and every REST call of API.md.
package mobileApp.codegreen.stub;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

/** Accounts, tokens, patients and conversations; each call is computed from what was sent. */
public class Store {
    /** A refusal that goes back as {"status":"FAIL","message":...}. */
    public static class Fail extends RuntimeException {
        Fail(String message) { super(message); }
    }

    static class Doctor {
        String id = newId(), fullName, email, phoneNumber, hospital, designation, pmdcNumber, password;
        List<String> qualification = new ArrayList<>();
    }

    static class Account {
        String email;
        List<Map<String, Object>> patients = new ArrayList<>();
    }

    static class Conv {
        String id = newId(), doctorType, status = "IN_QUEUE", closedBy, referLetterUrl = "";
        String createdAt = now();
        Account account;
        Map<String, Object> patient;
        List<String> symptoms;
        Doctor doctor;
        List<Map<String, Object>> messages = new ArrayList<>();
        List<Map<String, Object>> suggestions = new ArrayList<>();
    }

    static final String[] PATIENT_FIELDS = {"fullName", "email", "phoneNumber", "dob", "gender", "maritalStatus",
            "address", "pastMedicalHistory", "emergencyContactNo"};

    private final ObjectMapper json = new ObjectMapper();
    private final List<Map<String, String>> symptomList;
    private final String baseUrl;
    private final BiConsumer<String, Object> emit;
    private final List<Doctor> doctors = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Doctor> doctorTokens = new HashMap<>();
    private final Map<String, Account> patientTokens = new HashMap<>();
    /** The patient each patient token stands for: the one of the reply that gave it. */
    private final Map<String, Map<String, Object>> tokenPatients = new HashMap<>();
    private final Map<String, Conv> convs = new LinkedHashMap<>();
    private final Map<String, byte[]> letters = new HashMap<>();

    /** baseUrl ends with "/"; emit sends a socket event to every client. */
    public Store(String baseUrl, BiConsumer<String, Object> emit) throws IOException {
        this.baseUrl = baseUrl;
        this.emit = emit;
        try (InputStream in = Store.class.getResourceAsStream("/symptoms.json")) {
            symptomList = json.readValue(in, new TypeReference<List<Map<String, String>>>() { });
        }
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    public synchronized byte[] letter(String conversationId) {
        return letters.get(conversationId);
    }

    /** Runs one REST call and gives its JSON reply; path as in API.md, token null when none was sent. */
    public synchronized String reply(String path, Map<String, Object> body, Map<String, String> query, String token) {
        Map<String, Object> r = new LinkedHashMap<>();
        try {
            Object data = handle(path, body, query, token);
            r.put("status", "OK");
            r.put("data", data);
        } catch (RuntimeException e) {
            if (!(e instanceof Fail)) e.printStackTrace();
            r.put("status", "FAIL");
            r.put("message", e instanceof Fail ? e.getMessage() : "The server could not handle this request");
        }
        try {
            return json.writeValueAsString(r);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object handle(String path, Map<String, Object> b, Map<String, String> query, String token) {
        switch (path) {
            case "doctor/signup": return signup(b);
            case "doctor/login": return login(b);
            case "doctor/verifylogin": return record(doctor(token));
            case "doctor/logout": doctor(token); doctorTokens.remove(token); return "Logged out";
            case "doctor/updateProfile": return updateDoctor(doctor(token), b);
            case "patient/getAllSymptoms": return symptomsForApp();
            case "patient/createPatient": return createPatient(b);
            case "patient/getMyQueueNumber": return queueNumber(conv(query.get("conversationId"), account(token)));
            case "patient/leaveQueue": return leaveQueue(conv(str(b, "conversationId"), account(token)));
            case "patient/suggestion": return suggestion(account(token), b);
            case "patient/updateProfile": account(token); return updatePatient(tokenPatients.get(token), b);
            case "patient/getAllMyPatients": return account(token).patients;
            case "conversation/consultDoctor": return consultDoctor(account(token), b);
            case "conversation/getAllPendingConversations": doctor(token); return pending();
            case "conversation/openConversationFromDoctor": return open(doctor(token), b);
            case "conversation/getPastConversation": return past(token);
            case "conversation/checkStatusOfConversation": return status(conv(str(b, "conversationId"), caller(token)));
            case "conversation/sendMessage": return sendMessage(conv(str(b, "conversationId"), caller(token)), b);
            case "conversation/prescribe": return prescribe(doctor(token), b);
            case "conversation/referPatient": return refer(doctor(token), b);
            case "conversation/closeConversation": return close(caller(token), b);
            default: throw new Fail("Unknown request: " + path);
        }
    }

    // ---- callers ----

    private Doctor doctor(String token) {
        Doctor d = token == null ? null : doctorTokens.get(token);
        if (d == null) throw new Fail(patientTokens.containsKey(token) ? "Only a doctor can do this" : noSession(token));
        return d;
    }

    private Account account(String token) {
        Account a = token == null ? null : patientTokens.get(token);
        if (a == null) throw new Fail(doctorTokens.containsKey(token) ? "Only a patient can do this" : noSession(token));
        return a;
    }

    /** A doctor or a patient account. */
    private Object caller(String token) {
        if (token != null && doctorTokens.containsKey(token)) return doctorTokens.get(token);
        if (token != null && patientTokens.containsKey(token)) return patientTokens.get(token);
        throw new Fail(noSession(token));
    }

    private static String noSession(String token) {
        return token == null ? "You are not logged in" : "Your session has expired, please log in again";
    }

    /** The conversation; a patient account only reaches its own. */
    private Conv conv(String id, Object caller) {
        Conv c = id == null ? null : convs.get(id);
        if (c == null || (caller instanceof Account && c.account != caller)) throw new Fail("Conversation not found");
        return c;
    }

    // ---- doctors ----

    private Object signup(Map<String, Object> b) {
        String email = str(b, "email").trim();
        if (email.isEmpty() || str(b, "password").isEmpty()) throw new Fail("Email and password are required");
        if (doctors.stream().anyMatch(d -> d.email.equalsIgnoreCase(email))) throw new Fail("This email is already registered");
        Doctor d = new Doctor();
        d.email = email;
        d.password = str(b, "password");
        d.fullName = str(b, "fullName");
        d.phoneNumber = str(b, "phoneNumber");
        d.hospital = str(b, "hospitalName");
        d.designation = str(b, "designation");
        d.pmdcNumber = str(b, "pmdcNumber");
        d.qualification = split(b.get("qualification"));
        doctors.add(d);
        return record(d);
    }

    private Object login(Map<String, Object> b) {
        String email = str(b, "email").trim();
        Doctor d = doctors.stream().filter(x -> x.email.equalsIgnoreCase(email) && x.password.equals(str(b, "password")))
                .findFirst().orElseThrow(() -> new Fail("Invalid email or password"));
        String token = UUID.randomUUID().toString();
        doctorTokens.put(token, d);
        Map<String, Object> r = record(d);
        r.put("token", token);
        emit.accept("NEW_DOCTOR_LOGIN", Map.of("email", d.email));
        return r;
    }

    private Object updateDoctor(Doctor d, Map<String, Object> b) {
        if (b.containsKey("fullName")) d.fullName = str(b, "fullName");
        if (b.containsKey("phoneNumber")) d.phoneNumber = str(b, "phoneNumber");
        if (b.containsKey("hospital")) d.hospital = str(b, "hospital");
        if (b.containsKey("designation")) d.designation = str(b, "designation");
        if (b.containsKey("qualification")) d.qualification = split(b.get("qualification"));
        return record(d);
    }

    private static Map<String, Object> record(Doctor d) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("_id", d.id);
        r.put("fullName", d.fullName);
        r.put("phoneNumber", d.phoneNumber);
        r.put("email", d.email);
        r.put("designation", d.designation);
        r.put("hospital", d.hospital);
        r.put("qualification", d.qualification);
        r.put("pmdcNumber", d.pmdcNumber);
        return r;
    }

    /** A comma-separated string (or a list) as trimmed, non-empty entries. */
    private static List<String> split(Object v) {
        List<String> out = new ArrayList<>();
        for (Object o : v instanceof List ? (List<?>) v : List.of(String.valueOf(v == null ? "" : v).split(","))) {
            if (!String.valueOf(o).trim().isEmpty()) out.add(String.valueOf(o).trim());
        }
        return out;
    }

    // ---- patients ----

    private List<Map<String, String>> symptomsForApp() {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> s : symptomList) out.add(Map.of("name", s.get("name"), "value", s.get("value")));
        return out;
    }

    private Object createPatient(Map<String, Object> b) {
        String email = str(b, "email").trim();
        if (email.isEmpty()) throw new Fail("Email is required");
        if (accounts.stream().anyMatch(a -> a.email.equalsIgnoreCase(email))) throw new Fail("This email is already registered");
        Account a = new Account();
        a.email = email;
        accounts.add(a);
        return startConversation(a, newPatient(a, b), b.get("symptoms"));
    }

    /** A patient of the account; contact fields not sent are the account holder's. */
    private Map<String, Object> newPatient(Account a, Map<?, ?> b) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("_id", newId());
        for (String f : PATIENT_FIELDS) {
            Object v = b.get(f);
            if (v == null && !a.patients.isEmpty() && List.of("email", "phoneNumber", "address", "emergencyContactNo").contains(f)) {
                v = a.patients.get(0).get(f);
            }
            p.put(f, v == null ? "" : String.valueOf(v));
        }
        a.patients.add(p);
        return p;
    }

    private Object consultDoctor(Account a, Map<String, Object> b) {
        Map<String, Object> p;
        if ("true".equals(String.valueOf(b.get("isNewPatient")))) {
            if (!(b.get("newPatient") instanceof Map)) throw new Fail("The new patient's details are missing");
            p = newPatient(a, (Map<?, ?>) b.get("newPatient"));
        } else {
            p = a.patients.stream().filter(x -> x.get("_id").equals(b.get("patientId"))).findFirst()
                    .orElseThrow(() -> new Fail("Please choose one of your patients"));
        }
        return startConversation(a, p, b.get("symptoms"));
    }

    /** Queues a conversation for patient p; its reply carries a new token of the account that stands for p. */
    private Object startConversation(Account a, Map<String, Object> p, Object symptoms) {
        Conv c = new Conv();
        c.account = a;
        c.patient = p;
        c.symptoms = new ArrayList<>();
        if (symptoms instanceof List) {
            for (Object s : (List<?>) symptoms) if (s != null && !String.valueOf(s).trim().isEmpty()) c.symptoms.add(String.valueOf(s).trim());
        }
        c.doctorType = "NORMAL";
        for (String s : c.symptoms) {
            String type = symptom(s) == null ? "NORMAL" : symptom(s).get("doctorType");
            if (!"NORMAL".equals(type)) { c.doctorType = type; break; }
        }
        convs.put(c.id, c);
        emit.accept("NEW_PATIENT", Map.of("conversationId", c.id, "doctorType", c.doctorType));
        String token = UUID.randomUUID().toString();
        patientTokens.put(token, a);
        tokenPatients.put(token, p);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("token", token);
        r.put("conversationId", c.id);
        r.put("patientInfo", p);
        return r;
    }

    private Map<String, String> symptom(String value) {
        return symptomList.stream().filter(s -> s.get("value").equals(value)).findFirst().orElse(null);
    }

    private int queueNumber(Conv c) {
        if (!"IN_QUEUE".equals(c.status)) throw new Fail("This conversation is not in the queue");
        int n = 0;
        for (Conv x : convs.values()) {
            if ("IN_QUEUE".equals(x.status)) n++;
            if (x == c) break;
        }
        return n;
    }

    private Object leaveQueue(Conv c) {
        if (!"IN_QUEUE".equals(c.status)) throw new Fail("This conversation is not in the queue");
        c.status = "CANCELLED";
        return Map.of("conversationId", c.id, "status", c.status);
    }

    private Object suggestion(Account a, Map<String, Object> b) {
        Conv c = conv(str(b, "conversationId"), a);
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("patientId", str(b, "patientId"));
        s.put("suggestion", str(b, "suggestion"));
        s.put("createdAt", now());
        c.suggestions.add(s);
        return s;
    }

    private Object updatePatient(Map<String, Object> p, Map<String, Object> b) {
        for (String f : List.of("fullName", "phoneNumber", "maritalStatus", "address", "pastMedicalHistory")) {
            if (b.containsKey(f)) p.put(f, str(b, f));
        }
        return p;
    }

    // ---- conversations ----

    private List<Object> pending() {
        List<Object> out = new ArrayList<>();
        for (Conv c : convs.values()) {
            if (!"IN_QUEUE".equals(c.status)) continue;
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("_id", c.id);
            r.put("patient", c.patient);
            r.put("symptoms", c.symptoms);
            r.put("doctorType", c.doctorType);
            r.put("queueNo", queueNumber(c));
            r.put("createdAt", c.createdAt);
            out.add(r);
        }
        return out;
    }

    private Object open(Doctor d, Map<String, Object> b) {
        Conv c = conv(str(b, "conversationId"), d);
        if (!"IN_QUEUE".equals(c.status)) {
            throw new Fail(c.doctor != null ? "This patient has already been taken" : "This patient has left the queue");
        }
        List<String> names = new ArrayList<>();
        for (String s : c.symptoms) names.add(symptom(s) == null ? s : symptom(s).get("name"));
        Map<String, Object> first = message("PATIENT", String.join(", ", names));
        c.messages.add(first);
        c.doctor = d;
        c.status = "OPEN";
        List<Object> queue = new ArrayList<>();
        for (Conv x : convs.values()) {
            if ("IN_QUEUE".equals(x.status)) queue.add(Map.of("conversationId", x.id, "queueNo", queueNumber(x)));
        }
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("takenConversationId", c.id);
        e.put("messages", c.messages);
        e.put("doctor", Map.of("fullName", d.fullName));
        e.put("convQueue", queue);
        emit.accept("PATIENT_TAKEN", e);
        return first;
    }

    private static Map<String, Object> message(String sender, String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sender", sender);
        m.put("message", text);
        m.put("imageUrl", "");
        m.put("voiceNoteUrl", "");
        return m;
    }

    private Object past(String token) {
        Object who = caller(token);
        List<Object> out = new ArrayList<>();
        for (Conv c : convs.values()) {
            if (c.doctor == null || (c.doctor != who && c.account != who)) continue;
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("_id", c.id);
            r.put("patient", c.patient);
            r.put("doctor", Map.of("fullName", c.doctor.fullName));
            r.put("status", c.status);
            r.put("createdAt", c.createdAt);
            r.put("messages", c.messages);
            out.add(0, r);
        }
        return out;
    }

    private Object status(Conv c) {
        Map<String, Object> conversation = new LinkedHashMap<>();
        conversation.put("_id", c.id);
        conversation.put("messages", c.messages);
        conversation.put("referLetterUrl", c.referLetterUrl);
        Map<String, Object> convData = new LinkedHashMap<>();
        convData.put("conversation", conversation);
        convData.put("doctor", Map.of("fullName", c.doctor == null ? "" : c.doctor.fullName));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", c.status);
        r.put("convData", convData);
        return r;
    }

    private Object sendMessage(Conv c, Map<String, Object> b) {
        if (!(b.get("message") instanceof Map)) throw new Fail("The message is missing");
        Map<String, Object> m = message("", "");
        for (Map.Entry<?, ?> e : ((Map<?, ?>) b.get("message")).entrySet()) {
            m.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : e.getValue());
        }
        c.messages.add(m);
        emit.accept("NEW_MESSAGE", Map.of("conversationId", c.id, "messages", c.messages));
        return c.messages;
    }

    /** "key: value" lines of every field sent except conversationId. */
    private static List<String> fields(Map<String, Object> b) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Object> e : b.entrySet()) {
            if (e.getKey().equals("conversationId")) continue;
            Object v = e.getValue();
            lines.add(e.getKey() + ": " + (v instanceof List ? String.join(", ", split(v)) : String.valueOf(v)));
        }
        return lines;
    }

    private Object prescribe(Doctor d, Map<String, Object> b) {
        conv(str(b, "conversationId"), d);
        List<String> lines = new ArrayList<>();
        lines.add("Prescription by Dr. " + d.fullName);
        lines.addAll(fields(b));
        return String.join("\n", lines);
    }

    private Object refer(Doctor d, Map<String, Object> b) {
        Conv c = conv(str(b, "conversationId"), d);
        List<String> lines = new ArrayList<>();
        lines.add("Referral letter");
        lines.add("Date: " + LocalDate.now());
        lines.add("Patient: " + filled(c.patient.get("fullName"), c.patient.get("gender"), c.patient.get("dob")));
        lines.add("Referred by: " + filled("Dr. " + d.fullName, d.designation, d.hospital));
        lines.add("Symptoms: " + String.join(", ", c.symptoms));
        lines.addAll(fields(b));
        try {
            letters.put(c.id, Letter.pdf(lines));
        } catch (IOException e) {
            throw new Fail("The referral letter could not be made");
        }
        c.status = "REFFERED";
        c.referLetterUrl = baseUrl + "letters/" + c.id + ".pdf";
        emit.accept("REFER_PATIENT", Map.of("conversationId", c.id, "referCertificateUrl", c.referLetterUrl));
        return Map.of("conversationId", c.id, "status", c.status, "referLetterUrl", c.referLetterUrl);
    }

    private Object close(Object caller, Map<String, Object> b) {
        Conv c = conv(str(b, "conversationId"), caller);
        c.closedBy = caller instanceof Doctor ? "DOCTOR" : "PATIENT";
        if (!"REFFERED".equals(c.status)) c.status = "CLOSED";
        emit.accept("CLOSE_CONVERSATION", Map.of("conversationId", c.id, "closedBy", c.closedBy));
        return Map.of("conversationId", c.id, "status", c.status, "closedBy", c.closedBy);
    }

    /** The non-empty values, comma-separated. */
    private static String filled(Object... values) {
        List<String> out = new ArrayList<>();
        for (Object v : values) if (v != null && !v.toString().isBlank()) out.add(v.toString());
        return String.join(", ", out);
    }

    private static String str(Map<String, Object> b, String key) {
        Object v = b.get(key);
        return v == null ? "" : String.valueOf(v);
    }
}
