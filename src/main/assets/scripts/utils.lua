-- Copies into t the keys of d that t lacks, and returns t
function defaults(t, d)
	for k, v in pairs(d) do
		if t[k] == nil then t[k] = v end
	end
	return t
end
