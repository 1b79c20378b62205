-- Runs once the Java functions are registered

-- Filled by Java (feed, FB_id, FB_email, FB_username, FB_name, FB_surname)
system = {}

-- Back key: inner pages go back to page 1, page 1 (or the splash) quits
back = {}
function back.tap()
	if (__page or 1) > 1 then
		loadPage{page = 1, transition = "SlideInL"}
	else
		finish()
	end
end

-- Called by Java after a Facebook sign-in
function FB_Logged()
	alert{message = "Ciao " .. system.FB_name .. ", benvenuto!"}
end
